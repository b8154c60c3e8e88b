/*
 * Animation that hands each interpolated time to the view's setEffectInterpolation, leaving the
 * Transformation unchanged so the view draws the effect itself.
 */
package com.melvarex.mozzo.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.views.MozzoIACView;

public class MozzoEffectAnimation extends Animation {

	private MozzoIACView view;
	
	public MozzoEffectAnimation(MozzoIACView view){
		this.view = view;
	}
	
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		view.setEffectInterpolation(interpolatedTime);
    }

}
