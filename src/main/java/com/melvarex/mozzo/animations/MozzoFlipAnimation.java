/*
 * Animation that moves the flip factor of either an inline or a full-screen diapo view; each
 * constructor sets one view field and nulls the other. While the target's flipping flag is set,
 * the factor moves from startFactor by (1 - |startFactor|) in the given direction; otherwise it
 * moves back by |startFactor| toward zero.
 */
package com.melvarex.mozzo.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapoView;
import com.melvarex.mozzo.views.MozzoDiapoView;

public class MozzoFlipAnimation extends Animation{

	private int direction;
	private MozzoDiapoView view;
	private MozzoFullscreenDiapoView fullscreenView;
	private float startFactor;
	public MozzoFlipAnimation(int dir, float startFactor, MozzoDiapoView view){
		this.direction = dir;
		this.view = view;
		this.startFactor = startFactor;
		this.fullscreenView = null;
	}
	public MozzoFlipAnimation(int dir, float startFactor, MozzoFullscreenDiapoView view){
		this.direction = dir;
		this.fullscreenView = view;
		this.startFactor = startFactor;
		this.view = null;
	}
	
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// A null inline view means the full-screen constructor was used.
		if(view!=null){
			if(this.view.flipping){
				// Example: startFactor 0.3, direction 1 gives 0.3 + t * 0.7, reaching 1.0 at t =
				// 1.
				this.view.setFlipFactor(startFactor+interpolatedTime*(1-Math.abs(startFactor))*direction);
			}else{
				// Example: startFactor 0.3, direction 1 gives 0.3 - t * 0.3, reaching 0 at t = 1.
				this.view.setFlipFactor(startFactor-interpolatedTime*Math.abs(startFactor)*direction);
			}
		}else{
			// Same formulas as the inline branch, applied to the full-screen view.
			if(this.fullscreenView.flipping){
				this.fullscreenView.setFlipFactor(startFactor+interpolatedTime*(1-Math.abs(startFactor))*direction);
			}else{
				this.fullscreenView.setFlipFactor(startFactor-interpolatedTime*Math.abs(startFactor)*direction);
			}
		}
    }
}
