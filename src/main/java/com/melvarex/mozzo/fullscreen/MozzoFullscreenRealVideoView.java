/*
 * Plays one video full screen through a MediaPlayer drawn onto this SurfaceView, with a
 * MediaController that drives playback back through this view's MediaPlayerControl methods.
 * surfaceCreated calls loadVideo, which picks the source from the component and prepares
 * asynchronously; onPrepared then creates the controller and starts playback. The player is shared
 * state that surfaceDestroyed releases and nulls, so the control methods that touch it catch any
 * failure, and the next surfaceCreated loads the video anew. onMeasure fits the video's aspect
 * ratio inside the parent.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.data.MozzoMzFile;

import java.io.File;

public class MozzoFullscreenRealVideoView extends SurfaceView 
        implements MozzoGestureListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

    public MozzoGestureFilter gestureFilter;

    private MozzoMzFile mzFile;
    private MediaController controller;
    private MediaPlayer player;
    private MozzoIAC_Video component;

    /**
     * Ensures one load per surface; surfaceDestroyed resets it.
     */
    private boolean loaded;
    /**
     * Last value from onBufferingUpdate, handed to the controller; 0 until the first update.
     */
    private int bufferPercent = 0;
    private File tmpFile = null;

    public MozzoFullscreenRealVideoView(Context context, MozzoIAC_Video component, MozzoMzFile mzFile) {
        super(context);
        gestureFilter = new MozzoGestureFilter((Activity) context,this);
        this.mzFile = mzFile;
        this.component = component;
        loaded = false;
        // Nothing loads until this callback's surfaceCreated runs.
        getHolder().addCallback(this);
    }

    @Override
    public void onSwipe(int direction, float sX, float sY, float eX, float eY) {
        
    }

    @Override
    public void onDoubleTap(float x, float y) {
        
    }

    @Override
    public void onScroll(float sX, float sY, float eX, float eY) {
        
    }

    @Override
    public void onSingleTap(float x, float y) {
        // Our video player has not started video yet or is loading.
        if (controller != null) {
            if (controller.isShowing()) {
                controller.hide();
            } else {
                // A timeout of 0 keeps the controller shown until the next tap hides it.
                controller.show(0);
            }
        }
    }

    @Override
    public void onScale(float startScaleX,float startScaleY,float scaleValue){
        
    }

    // We must handle destruction of media player ourselves
    public void unload() {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /*
     * Override the measure function to adapt to fullscreen
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (player != null) {
            int nParentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int nParentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int nWidth = player.getVideoWidth();
            int nHeight = player.getVideoHeight();
            int nAdaptedWidth;
            int nAdaptedHeight = nParentHeight;

            // Try to adapt to height
            nAdaptedWidth = (int) ((float) nAdaptedHeight * (float) nWidth / (float) nHeight);
            // Too wide, so fit the width: a 1920x1080 video in an 800x1280 parent first gives 2275
            // wide, then 800 wide and 800*1080/1920 = 450 high.
            if (nAdaptedWidth > nParentWidth) {
                // Try to adapt to width
                nAdaptedWidth = nParentWidth;
                nAdaptedHeight = (int) ((float) nAdaptedWidth * (float) nHeight / (float) nWidth);
            }

            // The surface buffer gets the fitted size so frames need no scaling to the view.
            getHolder().setFixedSize(nAdaptedWidth, nAdaptedHeight);
            super.onMeasure(MeasureSpec.makeMeasureSpec(nAdaptedWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(nAdaptedHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onTouchUp() {
        
    }

    @Override
    public void onTouchDown(float x, float y) {
        
    }
    
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The real video size is known only now, so the view is measured again against the
        // parent's current size; the parent must be a View.
        measure(MeasureSpec.makeMeasureSpec(((View) getParent()).getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(((View) getParent()).getHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        
    }

    private void loadVideo() {
        player = new MediaPlayer();
        // We must tell the MediaPlayer to display on our current Holder
        player.setDisplay(getHolder());

        player.setOnErrorListener(this);

        // Check if the url is local or from Kewego or extern
        try {
            // The platform string picks the source: that platform uses the component's stream URL,
            // anything else goes on to the link checks, where web links stream directly and other
            // links are files from the proxy.
            if (component.plateforme.equals("Kewego")) {
                player.setDataSource(getContext(), Uri.parse(component.getKewegoStreamURL()));
            } else {
                if (component.link.startsWith("http://") || component.link.startsWith("https://")) {
                    player.setDataSource(getContext(), Uri.parse(component.link));
                } else {
                    // Local media is played from a file obtained through the file proxy.
                    tmpFile = MozzoFileProxy.getFile(component.link, mzFile.contentId);
                    player.setDataSource(getContext(), Uri.fromFile(tmpFile));
                }
            }
        } catch (Exception e) {
            // Returning here leaves an unprepared player with no prepared listener, so no
            // controller appears and taps do nothing.
            Log.e("MOZZO_READER", "Caught exception while setting video datasource", e);
            return;
        }

        // Load the movie
        try {
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("MOZZO_READER", "Caught exception while setting the video player to prepared state", e);
            return;
        }

        // Launch few listeners
        player.setOnBufferingUpdateListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnPreparedListener(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Because surfaceDestroyed clears the flag, a recreated surface loads a new player and
        // playback starts again from the beginning.
        if (!loaded) {
            loaded = true;
            loadVideo();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        /* Create the MediaController that displays a play/pause button and a progress bar on bottom */
        controller = new MediaController(getContext());
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
        // Show the controller and start playback on the UI thread
        post(new Runnable() {
            @Override
            public void run() {
                controller.setEnabled(true);
                controller.show();
                player.start();
            }
        });
    }

    /*
     * MediaPlayerControl interface implementation 
     */

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public int getCurrentPosition() {
        // Returns -1 whenever the player call throws, e.g. after surfaceDestroyed set player to
        // null; getDuration follows the same rule.
        int time = -1;
        try {
            time = player.getCurrentPosition();
        } catch (Exception e) {
        }

        return time;
    }

    @Override
    public int getDuration() {
        int time = -1;
        try {
            time = player.getDuration();
        } catch (Exception e) {
        }

        return time;
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            playing = player.isPlaying();
        } catch (Exception e) {
        }

        return playing;
    }

    @Override
    public void pause() {
        // Errors from a missing or released player are swallowed, here and in seekTo and start, so
        // controller buttons simply do nothing.
        try {
            player.pause();
        } catch (Exception e) {
        }
    }

    @Override
    public void seekTo(int pos) {
        try {
            player.seekTo(pos);
        } catch (Exception e) {
        }
    }

    @Override
    public void start() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Store percent to give information to our MediaControllerView
        bufferPercent = percent;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean handled = false;
        // Only a dead media server is recovered: the old player is released and loadVideo builds a
        // new one on the same holder, whose onPrepared adds a fresh controller. Other errors
        // return false.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.e("MOZZO_READER", "Got MediaPlayer Error 100");
            // The media server died, so release this player and load a new one
            mp.release();
            loadVideo();
            // Returning true marks the error as handled, so the MediaPlayer does not go on to
            // signal completion.
            handled = true;
        }

        return handled;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (controller != null) {
            controller.hide();
        }
        if (player != null) {
            player.release();
            // With player null, onMeasure falls back to the given specs and the control methods
            // return their defaults.
            player = null;
        }
        loaded = false;
    }
}
