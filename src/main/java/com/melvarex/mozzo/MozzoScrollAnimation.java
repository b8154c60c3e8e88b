/*
 * Fling inertia for the magazine view. Each frame adds a velocity that decays linearly to zero,
 * then clips the shifts, lays out again and redraws. The update is posted so that the fields
 * change on the view's thread.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoScrollAnimation extends Animation {
	
	private float velocityX;
	private float velocityY;
	private MozzoMagView magView;

	public MozzoScrollAnimation(float velocityX, float velocityY, MozzoMagView magView) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.magView = magView;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// With velocityX 40 at time 0.25 the step is 30 pixels; at time 1 it is 0.
		final float interpolatedVelocityX = (1.0f - interpolatedTime) * velocityX;
		final float interpolatedVelocityY = (1.0f - interpolatedTime) * velocityY;
		magView.post(new Runnable() {
			public void run() {
				magView.shiftX += interpolatedVelocityX;
				magView.shiftY += interpolatedVelocityY;
				magView.clipShifts();
				magView.doLayout();
				magView.invalidate();
			}
		});
		
	}

}
