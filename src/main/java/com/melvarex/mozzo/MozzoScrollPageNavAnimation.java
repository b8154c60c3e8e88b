/*
 * Fling inertia for the page navigator strip: shiftX moves by a quadratic of the linearly decaying
 * velocity.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoScrollPageNavAnimation extends Animation {
	
	private float velocityX;
	private MozzoPagesNavigator view;
	
	public MozzoScrollPageNavAnimation(float velocityX, MozzoPagesNavigator view) {
		this.velocityX = velocityX;
		this.view = view;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float interpolatedVelocityX = (1.0f - interpolatedTime) * velocityX;
		// shift by the squared decaying velocity, opposite to the fling direction
		view.shiftX += interpolatedVelocityX * interpolatedVelocityX * 0.05 * ((velocityX > 0) ? -1.0 : 1.0);
		view.clipShift();
		// A floor of 0 is applied after clipShift. For velocity 20 at time 0.5, the decayed value
		// is 10, so the shift drops by 10·10·0.05 = 5.
		if (view.shiftX < 0) view.shiftX = 0;
		view.postInvalidate();
	}

}
