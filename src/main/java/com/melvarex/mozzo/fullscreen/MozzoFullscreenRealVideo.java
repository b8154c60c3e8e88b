/*
 * Hosts a fullscreen video for a video component and its archive file, both passed in through
 * static weak references that must be set before the activity starts. onCreate fills the shared
 * display metrics, hides the title and status bar, and pauses 100 ms. It then centres a
 * MozzoFullscreenRealVideoView in a RelativeLayout placed under the header container. If either
 * reference is unset or its target has been collected, the activity finishes without building any
 * views. The start and stop of the interaction are reported to the statistics object when present,
 * and onDestroy unloads the view.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.utils.MozzoUtils;

import java.lang.ref.WeakReference;

public class MozzoFullscreenRealVideo extends Activity {

	private MozzoFullscreenRealVideoView view;
	public static WeakReference<MozzoIAC_Video> component = null;
	public static WeakReference<MozzoMzFile> mzFile = null;
	public RelativeLayout rel;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Touches go to the view's gesture filter first and then through normal dispatch, so the
		// header's close button still receives clicks.
		if (view != null && view.gestureFilter != null)
			view.gestureFilter.onTouchEvent(me);

		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindowManager().getDefaultDisplay().getMetrics(MozzoUtils.dm);

		super.onCreate(savedInstanceState);

		MozzoNativeInterface.NATIVE_AVAILABLE = true;

		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try {
			// Blocks the main thread for 100 ms; an interrupt only ends the pause early.
			Thread.sleep(100);
		} catch (InterruptedException ex) {
		}

		MozzoIAC_Video video = component != null ? component.get() : null;
		MozzoMzFile file = mzFile != null ? mzFile.get() : null;
		if (video == null || file == null) {
			// Calls super.finish directly, so no stop is reported when no start was.
			super.finish();
			return;
		}
		view = new MozzoFullscreenRealVideoView(this, video, file);

		rel = new RelativeLayout(this);
		rel.setGravity(Gravity.CENTER);

		rel.addView(view);

		ViewGroup.LayoutParams containerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		MozzoFullscreenContainerView container = new MozzoFullscreenContainerView(this);
		container.setContainedView(rel);

		this.setContentView(container, containerLayoutParams);

		if (MozzoReaderController.statistic != null) {
			MozzoReaderController.statistic.onInterractivityStart(video.name, video.type,
					video.pageNum, true);
		}
	}

	@Override
	public void finish() {
		MozzoIAC_Video video = component != null ? component.get() : null;
		if (MozzoReaderController.statistic != null && video != null) {
			MozzoReaderController.statistic.onInterractivityStop(video.name);
		}
		super.finish();

	}

	@Override
	public void onDestroy() {
		if (this.view != null)
			this.view.unload();

		super.onDestroy();
	}

}
