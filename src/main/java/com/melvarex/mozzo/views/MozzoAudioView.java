/*
 * Plays an interactive audio component on a magazine page, streaming remote URLs or local files
 * through a MediaPlayer, with a static SoundPool whose load listener plays each loaded sample.
 * startPlayer builds a new player through initPlayer each time, stopPlayer and unload halt it, and
 * reverseEffect tears the view out of the page. Playback stops are reported to the reader's
 * statistic tracker when one is set. The view takes no gestures except single taps.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Audio;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.File;
import java.io.IOException;

public class MozzoAudioView extends RelativeLayout implements MozzoIACView{
	public MozzoMagView magView;
	private MozzoPage page;
	
	private MozzoIAC_Audio audio;
	
	/**
	 * Static, so every audio view shares one pool of at most four simultaneous streams.
	 */
	private static SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private static boolean soundPoolListener = false;
	
	public MediaPlayer player;
	public int streamId = 0;
	public boolean inSoundPool;
	
	
	public MozzoAudioView(Context context, MozzoPage page, MozzoIAC_Audio audio, MozzoMagView magView) {
		super(context);
		this.audio = audio;
		this.page = page;
		this.magView = magView;
		
		// The sound pool is shared, so its load listener is registered only once
		if(!soundPoolListener){
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					// Volume and loop come from the audio of the instance that registered the
					// listener; volume 0–100 maps to 0.0–1.0, so 50 becomes 0.5.
					soundPool.setVolume(sampleId, audio.volume/100f, audio.volume/100f);
	                // A loop count of -1 repeats forever, 0 plays once.
	                soundPool.setLoop(sampleId,audio.loop?-1:0);
	                soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
					
				}
			});
			soundPoolListener = true;			
		}
		
	}
	
	public void initPlayer(){
		try {
			// Remote URLs stream directly; anything else is resolved to a local file using the
			// magazine's content id.
			if(audio.URL.startsWith("http://") || audio.URL.startsWith("https://")){
				player = new MediaPlayer();
				player.setDataSource(audio.URL);
			}else{
				final File file = MozzoFileProxy.getFile(audio.URL, magView.mzFile.contentId);
				inSoundPool=false;
				player = new MediaPlayer();
				player.setDataSource(file.getAbsolutePath());
			}
			if(player != null){
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setLooping(audio.loop);
				player.setVolume(audio.volume/100f, audio.volume/100f);
				// Synchronous prepare, so a remote source blocks the calling thread until ready; a
				// failure here leaves player null through the catch blocks.
				player.prepare();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (MozzoReaderController.statistic != null)
							MozzoReaderController.statistic.onInterractivityStop(audio.name);
						
					}
				});
				
				
			}
		} catch (IllegalArgumentException e1) {
			player= null;
		} catch (IllegalStateException e1) {
			player= null;
		} catch (IOException e1) {
			player= null;
			
		}
	}

	public void startPlayer(){
		if(player != null){
			// Releasing and rebuilding means each start replays from the beginning with current
			// loop and volume settings.
			player.release();
			player = null;
		}
		initPlayer();
		if(player != null)
			player.start();
	}
	
	public void stopPlayer(){
		// Reset returns the player to its idle state, so it cannot be restarted without a new
		// prepare, which startPlayer handles by rebuilding.
		if(player != null)
			player.reset();
	}
	

	@Override
	public void layout() {
	}

	@Override
	public MozzoIAComponent getComponent() {
		return audio;
	}
	
	@Override
	public MozzoPage getPage() {
		return page;
	}

	@Override
	public boolean acceptScroll() {
		return false;
	}


	@Override
	public boolean acceptDoubleTap() {
		return false;
	}

	@Override
	public void setEffectInterpolation(float interpolation) {
	}


	@Override
	public boolean onScroll(float distanceX, float distanceY, float x, float y) {
		return false;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		// Consuming the single tap is the only gesture this view accepts.
		return true;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean onScale(float x, float y, float scaleFactor) {
		return false;
	}

	@Override
	public boolean acceptSwipe() {
		return false;
	}

	@Override
	public boolean onSwipe(int direction, float x1, float y1, float x2, float y2) {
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
		return null;
	}
	
	@Override
	public void setMasking(MozzoBitmap bmp) {
	}

	@Override
	public void unload() {
		if (MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(audio.name);
		// Sound-pool playback is stopped by stream id, while a MediaPlayer is reset and released
		// so its native resources are freed.
		if(inSoundPool){
			if(streamId!=-1)
				soundPool.stop(streamId);
		}
		else{
			if(player != null){
				player.reset();
				player.release();
				player= null;
			}
		}
		this.destroyDrawingCache();
	}

	@Override
	public void reverseEffect() {
		// Beyond stopping playback, the page icon is shown again and the magazine view stops
		// routing events here before relaying out.
		this.unload();
		audio.hidePicto=false;
		magView.removeView(this);
		magView.routeEventsToActivated=false;
		magView.requestLayout();
	}


}
