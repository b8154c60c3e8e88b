/*
 * Plays a page's interactive video component inline, inside one reused ViewGroup that hosts a
 * VideoView and, for non-rectangular zones, a SurfaceView on top that masks the area around the
 * video. getInstance rebinds the shared instance to a page and component, then layout() sizes the
 * view, builds the children and the mask, and calls loadVideo. The prepared callback starts
 * playback, fits the video to the view and sets ready, which gates drawing in both onDraw and the
 * VideoView's dispatchDraw. An optional effect animation feeds effectFactor through
 * setEffectInterpolation, and onLayout turns it into a push offset. reverseEffect runs the
 * animation backwards, and onAnimationEnd then unloads the view and detaches it from magView.
 */
package com.melvarex.mozzo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MozzoRealVideoView extends ViewGroup implements MozzoIACView, Animation.AnimationListener {
    /**
     * Single shared view; getInstance creates it once and afterwards only rebinds its fields.
     */
    public static MozzoRealVideoView instance = null;
    public MozzoIAC_Video component;
    public MozzoPage page;
    public MozzoMagView magView;
    private MediaController controller = null;
    public VideoView video = null;
    public SurfaceView drawOver = null;
    /**
     * Set once loadVideo has run so that repeated layout() calls don't reload the source; the
     * prepared callback also checks it so playback doesn't start after unload.
     */
    private boolean loaded;
    private File tmpFile = null;
    public MozzoBitmap masking = null;
    private boolean hardwareAcc = false;
    private Paint filtering = new Paint();
    private RectF dstRect = new RectF();
    /**
     * Gates drawing. It is set when the player is prepared or when an animation ends with it
     * false, and cleared by unload and reverseEffect.
     */
    public boolean ready = false;
    /**
     * Time playback became ready; while above 0, frames are drawn into a throwaway canvas for the
     * first 500 ms. It becomes -1 once that window passes and is 0 before preparation or after
     * unload.
     */
    public long readyStart=0;
    /**
     * Starts at 1 so onLayout gives the video a 1 px box before preparation: a 400-wide view
     * yields left 199, right 200.
     */
    private int videoWidth = 1;
    private int videoHeight = 1;
    /**
     * -1 means no effect has run yet, and onPrepared only starts the entry effect in that state.
     * With a push effect set, onLayout's (1 - -1) makes a shift of twice the view size, which
     * places the video off-screen.
     */
    private float effectFactor = -1.0f;
    /**
     * Makes setEffectInterpolation count down and makes onAnimationEnd tear the view down.
     */
    public boolean reversingEffect = false;

    /**
     * Resets loaded and reversingEffect so the next layout() loads the new component's video.
     * setWillNotDraw(false) is needed for this ViewGroup's onDraw to run.
     */
    public static MozzoRealVideoView getInstance(Context oContext, MozzoPage oPage, MozzoIAC_Video oComponent, MozzoMagView oMagView) {
        if (instance == null) {
            instance = new MozzoRealVideoView(oContext);
        }
        instance.page = oPage;
        instance.component = oComponent;
        instance.magView = oMagView;
        instance.loaded = false;
        instance.reversingEffect = false;
        instance.setWillNotDraw(false);
        return instance;
    }

    private MozzoRealVideoView(Context oContext) {
        super(oContext);
    }

    @Override
    public void onDraw(Canvas oCanvas) {
        // Fills the view with backColor at the component's opacity percentage once ready, for
        // example opacity 40 gives alpha 40*255/100 = 102, and values of 100 or more give 255.
        if (ready) {
            dstRect.set(0, 0, getWidth(), getHeight());

            if (component.opacity > 0) { // Filter only if opacity is set
                filtering.setColor(component.backColor);
                if (component.opacity < 100) {
                    filtering.setAlpha((component.opacity * 255) / 100);
                } else {
                    filtering.setAlpha(255);
                }
                filtering.setStyle(Paint.Style.FILL);
                oCanvas.drawRect(dstRect, filtering);
            }
        }
        super.onDraw(oCanvas);
    }
    

    @Override
    public void unload() {
        if (MozzoReaderController.statistic!=null)
        {
            MozzoReaderController.statistic.onInterractivityStop(component.name);
        }
    	
    	loaded = false;
    	ready = false;
    	readyStart = 0;
        effectFactor = -1.0f;
        post(new Runnable() {
            public void run() {
                if (video != null) {
                    video.setVisibility(GONE);
                    // Playback is stopped before the view is detached. The controller is dropped
                    // only when a video existed.
                    video.stopPlayback();
                    removeView(video);
                    video = null;
                    if (controller != null) {
                        controller.setEnabled(false);
                        controller = null;
                    }
                }
                if (drawOver != null) {
                    removeView(drawOver);
                    drawOver = null;
                }
                // Releases the foreground image bitmap through the manager if it is found in the
                // zip.
                MozzoBitmap oPicto = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
                if (oPicto != null) {
                    MozzoBitmapManager.instance.unload(oPicto);
                }
            }
        });
       
    }

    @Override
    public void layout() {
    	
        // Positions and sizes this view through the shared layout helper, before the hardware test
        // and the mask, which depend on the view.
        MozzoIAC_LayoutHelper.layout(magView, this, this, -1.0f);

        // Test the hardware acc
        hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

        // Do the mask
        if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
            try {
                // Failure is only logged; drawOver.draw tries generation again while masking is
                // still null.
                MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
            } catch (IOException e) {
                Log.e("MOZZO_READER", "IOException caught while generating mask for real video view");
            }
        }

        if (video == null) {
            // Place the video view
            createVideoView();
            addView(video);

            // Give the video view an initial minimal layout
            video.layout(0, 0, 1, 1);
        }
        // Place the drawOver if not rectangular
        if (!component.zone.maskType.equals("rectangle") && drawOver == null) {
            drawOver = createDrawOver();

            drawOver.setWillNotDraw(false);
            // Keeps this surface above the video's surface so the mask covers the video outside
            // the zone shape.
            drawOver.setZOrderOnTop(true);
            
            addView(drawOver);
        }

        
    	    	
        if (video != null && video.getVisibility() != VISIBLE) {
            video.setVisibility(VISIBLE);
        }
        
        if (drawOver != null) {
            // Layout the drawover view
            drawOver.layout(0, 0, getWidth(), getHeight());      
        }

        // Allow transparency
        ((Activity) getContext()).getWindow().setFormat(PixelFormat.TRANSPARENT);

        // Load and play video
        loadVideo();

        // Triggers onLayout, which centres the video and applies any effect offset.
        requestLayout();
    }

    private void createVideoView() {
        // Place the video view
        video = new VideoView(getContext()) {

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Returns true without calling super, so VideoView's own touch handling never
                // runs; taps reach the controller through onSingleTap instead.
                return true; // Consume every touch event
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {

                // Before ready, and for 500 ms after it, children draw into an unattached Canvas
                // so nothing reaches the screen. postInvalidate keeps frames coming until the
                // window passes; for example, a frame 600 ms after ready sets -1 and is still
                // discarded, and the next one draws.
                if (ready) {

                    if (readyStart > 0) {

                        if ((System.currentTimeMillis() - readyStart) > 500) {
                            readyStart = -1;
                        }

                        // Draw into a throwaway canvas
                        Canvas oClippedCanvas = new Canvas();
                        super.dispatchDraw(oClippedCanvas);

                        postInvalidate();
                    } else {
                        super.dispatchDraw(canvas);
                    }
                } else {
                    // Draw into a throwaway canvas
                    Canvas oClippedCanvas = new Canvas();
                    super.dispatchDraw(oClippedCanvas);
                }
            }
        };

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Posts closeActivated to magView. Returning false lets VideoView carry on with its
            // own error handling.
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Close the activated view
                magView.post(new Runnable() {
                    public void run() {
                        magView.closeActivated(MozzoRealVideoView.this, false);
                               	
                    }
                });
                
                return false;
            }
        });
    }

    private SurfaceView createDrawOver() {
        return new SurfaceView(getContext()) {
            // Draws what surrounds the video inside the zone shape: in software mode by clipping
            // and redrawing the page image under it, in accelerated mode by drawing the mask
            // bitmap. Save and restore keep the clip from leaking.
            public void draw(Canvas canvas) {

                int save = canvas.save();

                if (!hardwareAcc) {

                    // Applies the zone's shape as the clip, scaled by the picto ratios.
                    component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, true, 0, 0);

                    try {
                        // Draw from the big picto if it is already available
                        MozzoBitmap oPictoBmp = page.getBitmapForSize(magView.landscape ? (magView.magWidth >> 1) : magView.magWidth, magView.magHeight, !magView.zooming);
                        if (oPictoBmp != null) {

                            // Big picto precalc multipliers
                            float wPageRatio = (float) oPictoBmp.width / (float) magView.mzFile.width;
                            float hPageRatio = (float) oPictoBmp.height / (float) magView.mzFile.height;

                            // Source
                            RectF srcPageRect = new RectF((int) ((float) component.zone.xInPage * wPageRatio),
                                    (int) ((float) component.zone.yInPage * hPageRatio),
                                    (int) ((float) (component.zone.xInPage + component.zone.maskWidth) * wPageRatio),
                                    (int) ((float) (component.zone.yInPage + component.zone.maskHeight) * hPageRatio));

                            RectF dstPageRect = new RectF(0, 0, getWidth(), getHeight());

                            // Compute the matrix
                            Matrix matrix = new Matrix();
                            // FILL stretches the zone's piece of the page over the whole view,
                            // matching the video area.
                            matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);

                            // Draw the picture
                            canvas.drawBitmap(oPictoBmp.bmp, matrix, null);
                            // Unlocks the bitmap after drawing so the manager may reclaim it.
                            oPictoBmp.lock = false;
                        } else {
                            // No big picto yet: draw from the HD tiles
                            Iterator<MozzoTile> oHDTilesIterator = page.hd_tiles.iterator();

                            int pageTileX = 0;
                            int pageTileY = 0;

                            // Tiles are taken as 256 px squares, and every tile uses the same
                            // source rect of 0 to 255.
                            int tileWidth = 256;
                            int tileHeight = 256;

                            RectF srcPageRect = new RectF(0, 0, tileWidth - 1, tileHeight - 1);

                            // Walks tiles column by column: Y advances first and wraps at hd_rows.
                            // With 3 rows, the fourth tile is at column 1, row 0.
                            while (oHDTilesIterator.hasNext()) {
                                MozzoTile oPageTile = oHDTilesIterator.next();

                                Matrix matrix = new Matrix();

                                float xInPage = (float) pageTileX * tileWidth;
                                float yInPage = (float) pageTileY * tileHeight;

                                // Inclusive overlap test between the tile and the zone, so tiles
                                // that only touch an edge are drawn too.
                                if (component.zone.xInPage <= (xInPage + tileWidth) && (component.zone.xInPage + component.zone.maskWidth) >= xInPage && component.zone.yInPage <= (yInPage + tileHeight) && (component.zone.yInPage + component.zone.maskHeight) >= yInPage) {

                                    // Places the tile relative to the zone origin, in view pixels;
                                    // zone x 300 and tile column 1 give a left edge of (256 - 300)
                                    // * ratio, which is -44 * ratio.
                                    RectF dstPageRect = new RectF(
                                            (-component.zone.xInPage + pageTileX * tileWidth) * magView.m_wRatioForPicto,
                                            (-component.zone.yInPage + pageTileY * tileHeight) * magView.m_hRatioForPicto,
                                            (-component.zone.xInPage + (pageTileX + 1) * tileWidth) * magView.m_wRatioForPicto,
                                            (-component.zone.yInPage + (pageTileY + 1) * tileHeight) * magView.m_hRatioForPicto);

                                    // Compute the matrix
                                    matrix.setRectToRect(srcPageRect, dstPageRect,
                                            Matrix.ScaleToFit.FILL);

                                    try {
                                        // Loads a missing tile bitmap on demand, by offset for the
                                        // MZ format or by page and tile index for MZV and BLUE.
                                        if (oPageTile.bmp == null) {
                                            if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
                                                MozzoBitmapManager.instance.getFromMz(page.hd_offset + oPageTile.offset, oPageTile.size, oPageTile, null, false);
                                            } else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
                                                MozzoBitmapManager.instance.getFromMzvHD(page, page.index, oPageTile.index, oPageTile, false);
                                            }
                                        }
                                        if (oPageTile.bmp != null) {
                                            if (oPageTile.bmp.bmp != null) {
                                                canvas.drawBitmap(oPageTile.bmp.bmp, matrix, null);
                                                oPageTile.bmp.lock = false;
                                                // Asks for another frame after each drawn tile, so
                                                // tiles that are still loading show up as they
                                                // arrive.
                                                postInvalidate();
                                            }
                                        }
                                    } catch (IOException e) {
                                        Log.e("MOZZO_READER", "IOException caught while drawing video view mask", e);
                                    }
                                }
                                if (++pageTileY >= page.hd_rows) {
                                    pageTileY = 0;
                                    ++pageTileX;
                                }
                            }
                        }
                    } catch (IOException e) {
                        Log.e("MOZZO_READER", "IOException caught while drawing video view mask", e);
                    }
                } else {
                    // Accelerated path: generates the mask lazily if none exists, otherwise
                    // re-locks it through the manager before drawing.
                    if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
                        // manage mask
                        if (masking == null) {
                            try {
                                MozzoIAC_LayoutHelper.generateMask(page, magView, component, MozzoRealVideoView.this, true);
                            } catch (IOException e) {
                                Log.e("MOZZO_READER", "IOException caught while generating mask for real video view");
                            }
                        } else {
                            // lockBitmap's result replaces the field, so the field always holds
                            // the instance the manager handed back.
                            masking = MozzoBitmapManager.instance.lockBitmap(masking);
                        }

                        if (masking != null) {
                            // Scales the whole mask bitmap over the view.
                            Rect srcRectMask = new Rect(0, 0, masking.width, masking.height);
                            Rect dstRectMask = new Rect(0, 0, getWidth(), getHeight());

                            // Draw the masking
                            canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
                            masking.lock = false;
                        }
                    }
                }
                canvas.restoreToCount(save);
            }
        };
    }

    private void loadVideo() {
    	
        // Runs once per load cycle; the listener and source are set only on the first layout()
        // after getInstance or unload.
        if (!loaded) {
            loaded = true;


            if(hardwareAcc) {
                // Restores full opacity on accelerated views before playback.
                setAlpha(1.0f);
            }
            
            

            // Manage controlbar
            if (component.controlBar) {
                // The controller is created once and reused across loads, anchored to the video.
                if (controller == null) {
                    controller = new MediaController(getContext());
                    controller.setMediaPlayer(video);
                    controller.setAnchorView(video);
                    
                }
                video.setMediaController(controller);
                controller.setEnabled(true);
                
                try {
                	// Any exception from show is printed and ignored, so loading continues.
                	controller.show();
                } catch (Exception e) {
                	e.printStackTrace();
                }

                
            } else {
                if (controller != null) {
                    controller.setEnabled(false);
                    controller.hide();
                }
            }
            video.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
                
                @Override
                public void onPrepared(final MediaPlayer mp) {

                    // Work is posted to the view's thread and skipped if unload ran or the video
                    // was removed meanwhile.
                    post(new Runnable() {
                        public void run() {
                            
                            if (video != null && loaded) { // Check if the video view is alive and if the view is being disposed

                            	
                                if(component.loop) {
                                    mp.setLooping(true);
                                }

                                
                                video.setKeepScreenOn(true);
                                
                                video.start();
                                video.requestFocus();

                                // Fits the video inside the view keeping its aspect: 1280x720
                                // (1.78) in 800x600 (1.33) gives 800x450, while 4:3 in 800x400
                                // (2.0) gives 533x400.
                                float orgRatio = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
                                float currentRatio = (float) getWidth() / (float) getHeight();

                                if (orgRatio >= currentRatio) {
                                    videoWidth = getWidth();
                                    videoHeight = (int) ((float) getWidth() / orgRatio);
                                } else {
                                    videoHeight = getHeight();
                                    videoWidth = (int) ((float) getHeight() * orgRatio);
                                }

                                
                                // Starts the 500 ms hidden warm-up that dispatchDraw checks.
                                ready = true;
                                readyStart = System.currentTimeMillis();
                                

                                // The entry effect runs only when none has run yet and the
                                // component names one other than "None". This view listens for its
                                // end.
                                if (effectFactor == -1 && component.effect!=null && !component.effect.equals("None")) {
                                    // Make the animation for the effect 
                                    MozzoEffectAnimation oEffect = new MozzoEffectAnimation(MozzoRealVideoView.this);
                                    oEffect.setDuration(1000);
                                    oEffect.setAnimationListener(MozzoRealVideoView.this);
                                    MozzoRealVideoView.this.startAnimation(oEffect);
                                }
                                
                                // Lets onLayout apply the new size.
                                requestLayout();
                            }
                            
                        }
                    });
                    
                }
            });

            // Load the video
            if (component.plateforme.equals("Kewego")) {
                try {
                    video.setVideoURI(Uri.parse(component.getKewegoStreamURL()));
                } catch (ClientProtocolException e) {
                    Log.e("MOZZO_READER", "ClientProtocolException caught on setting kewego video url", e);
                    magView.closeActivated(MozzoRealVideoView.this, false);
                } catch (JSONException e) {
                    Log.e("MOZZO_READER", "JSONException caught on setting kewego video url", e);
                    magView.closeActivated(MozzoRealVideoView.this, false);
                } catch (IOException e) {
                    Log.e("MOZZO_READER", "IOException caught on setting kewego video url", e);
                    magView.closeActivated(MozzoRealVideoView.this, false);
                }
            } else if (component.link.startsWith("http://") || component.link.startsWith("https://")) {
                video.setVideoURI(Uri.parse(component.link));
            } else {
                tmpFile = MozzoFileProxy.getFile(component.link, magView.mzFile.contentId);
                video.setVideoURI(Uri.fromFile(tmpFile));
            }
        }
    }

    /*
     * IACView implementation
     */
    @Override
    public MozzoIAComponent getComponent() {
        return component;
    }

    @Override
    public MozzoPage getPage() {
        return page;
    }

    @Override
    public void setEffectInterpolation(float interpolation) {
        if (reversingEffect) {
            effectFactor = 1.0f - interpolation;
        } else {
            effectFactor = interpolation;
        }
        requestLayout();
    }

    @Override
    public boolean acceptScroll() {
        return false;
    }

    @Override
    public boolean acceptDoubleTap() {
        return !component.eventsDisabled;
    }

    @Override
    public boolean acceptScale() {
        return false;
    }

    @Override
    public boolean acceptSwipe() {
        return false;
    }

    @Override
    public boolean onSwipe(int direction, float xLeftTop, float yLeftTop, float xRightBottom, float yRightBottom) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        // Close the activated view
        unload();
        magView.closeActivated(MozzoRealVideoView.this, false);

        // Play it to fullscreen
        component.toFullscreen(page, getContext(), magView.controller, null, true);
        return true;
    }

    @Override
    public boolean onScroll(float xLeftTop, float yLeftTop, float xRightBottom, float yRightBottom) {
        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        // Toggles the control bar only when the component enables it. The return value depends
        // solely on eventsDisabled.
        if (controller != null && component.controlBar) {
            if (controller.isShowing()) {
                controller.hide();
            } else {

                try {
                    controller.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return !component.eventsDisabled;
    }

    @Override
    public boolean onScale(float xLeftTop, float yLeftTop, float scaleFactor) {
        return false;
    }

    @Override
    public boolean acceptTouchUp() {
        return false;
    }

    @Override
    public boolean acceptTouchDown() {
        return false;
    }

    @Override
    public boolean onTouchUp() {
        return false;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        return false;
    }

    @Override
    public MozzoBitmap getMasking() {
        return masking;
    }

    @Override
    public void setMasking(MozzoBitmap mBmp) {
        masking = mBmp;
    }

    /*
     * END IAC implementation
     */

    @Override
    public void reverseEffect() {
        // Clearing ready hides the video frames and makes onAnimationEnd take the teardown branch.
        reversingEffect = true;
        ready=false;
        MozzoEffectAnimation oEffect = new MozzoEffectAnimation(MozzoRealVideoView.this);
        oEffect.setDuration(1000);
        oEffect.setAnimationListener(MozzoRealVideoView.this);
        MozzoRealVideoView.this.startAnimation(oEffect);
    }

    /*
     * Animation listener implementation
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Manage real video view
        if (!ready) // First load
        {
            ready = true;
            if (reversingEffect) {
                post(new Runnable() {
                    public void run() {
                        unload();
                        component.hidePicto = false;
                        magView.removeView(MozzoRealVideoView.this);
                        magView.routeEventsToActivated = false;
                        magView.requestLayout();
                    }
                });
                return;
            }
        }
        postInvalidate();
        
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /*
     * End animation listener implementation
     */


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (video != null) {
            int nShiftX = 0;
            int nShiftY = 0;

            if ("PushLeft".equals(component.effect)) {
                nShiftX = -((int) ((1 - effectFactor) * (float) getWidth()));
            } else if ("PushRight".equals(component.effect)) {
                nShiftX = ((int) ((1 - effectFactor) * (float) getWidth()));
            } else if ("PushTop".equals(component.effect)) {
                nShiftY = -((int) ((1 - effectFactor) * (float) getHeight()));
            } else if ("PushDown".equals(component.effect)) {
                nShiftY = ((int) ((1 - effectFactor) * (float) getHeight()));
            }
            video.layout(((getWidth() - videoWidth) / 2) + nShiftX, ((getHeight() - videoHeight) / 2) + nShiftY, ((getWidth() + videoWidth) / 2) + nShiftX, ((getHeight() + videoHeight) / 2) + nShiftY);
        }
    }

}
