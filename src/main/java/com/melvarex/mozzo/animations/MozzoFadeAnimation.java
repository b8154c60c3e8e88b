/*
 * Animation that sets the legend alpha of a full-screen diapo view from the interpolated time,
 * rising from 0 to 255 when fadeIn is set and falling from 255 to 0 otherwise.
 */
package com.melvarex.mozzo.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapoView;

public class MozzoFadeAnimation extends Animation {

	private MozzoFullscreenDiapoView view;
	private boolean fadeIn;
	
	public MozzoFadeAnimation(MozzoFullscreenDiapoView view, boolean fadeIn){
		this.view = view;
		this.fadeIn = fadeIn;
	}
	
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (view!=null) {
			if (this.fadeIn) {
				this.view.setLegendAlpha((int)(255*interpolatedTime));
			}else{
				// Mirror of the fade-in, e.g. at time 0.25 alpha is (int)(255 - 63.75) = 191.
				this.view.setLegendAlpha((int)(255-255*interpolatedTime));
			}
		}
    }

}
