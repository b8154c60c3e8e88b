/*
 * Hosts a fullscreen slideshow for a slideshow component passed in through the static weak
 * reference, which the caller must set before the activity starts. onCreate reads the display
 * metrics, hides the title and status bar, and wraps a MozzoFullscreenDiapoView in the header
 * container. If the reference is unset or its target has been collected, the activity finishes at
 * once. The start and stop of the interaction are reported to the statistics object when one
 * exists, and onDestroy releases the view's bitmaps.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.utils.MozzoUtils;

import java.lang.ref.WeakReference;

public class MozzoFullscreenDiapo extends Activity {

	private MozzoFullscreenDiapoView view;
	public static WeakReference<MozzoIAC_Diapo> component = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Every touch goes to the view's gesture filter first and then through normal dispatch, so
		// swipes reach the slideshow and the header's close button still gets its clicks.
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

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		MozzoIAC_Diapo diapo = component != null ? component.get() : null;
		if (diapo == null) {
			// Calls super.finish directly, so no stop event is reported for an interaction whose
			// start was never reported.
			super.finish();
			return;
		}
		view = new MozzoFullscreenDiapoView(this, diapo);
		
		MozzoFullscreenContainerView container = new MozzoFullscreenContainerView(this);
		container.setContainedView(view);
		
		this.setContentView(container, layoutParams);

		if (MozzoReaderController.statistic != null) {
			MozzoReaderController.statistic.onInterractivityStart(diapo.name, diapo.type,
					diapo.pageNum, true);
		}
	}

	@Override
	public void finish() {
		MozzoIAC_Diapo diapo = component != null ? component.get() : null;
		if (MozzoReaderController.statistic != null && diapo != null) {
			MozzoReaderController.statistic.onInterractivityStop(diapo.name);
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
