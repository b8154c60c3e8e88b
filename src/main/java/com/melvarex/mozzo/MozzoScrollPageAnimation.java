/*
 * Linearly animates the magazine view's scrollingShift from startValue to endValue; for example, 0
 * to 300 gives 150 at the halfway point.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoScrollPageAnimation extends Animation {
	
	private MozzoMagView view;
	public float startValue;
	public float endValue;
	
	public MozzoScrollPageAnimation (MozzoMagView view, float startValue, float endValue) {
		this.view = view;
		this.startValue = startValue;
		this.endValue = endValue;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float computedValue = startValue + (endValue - startValue) * interpolatedTime;
		// The write is skipped once scrollAnimating is cleared, but a redraw is still requested.
		if (view.scrollAnimating) {
			view.scrollingShift = computedValue;
		}
		view.postInvalidate();
	}

}
