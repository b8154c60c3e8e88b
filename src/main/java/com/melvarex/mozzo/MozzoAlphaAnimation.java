/*
 * Animates a MozzoMagView's zoom transition. Each frame moves currentZoom linearly between two
 * values, raises flipAlpha, shrinks both shifts linearly to zero, then recomputes dimensions and
 * requests a layout.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoAlphaAnimation extends Animation {

	private MozzoMagView magView;
	private float zoomFrom;
	private float org_shiftX, org_shiftY;
	private float zoomTo;

	public MozzoAlphaAnimation(MozzoMagView view, float from, float to) {
		magView = view;
		zoomFrom = from;
		zoomTo = to;
		// Initial shifts, interpolated towards zero during the animation.
		org_shiftX = magView.shiftX;
		org_shiftY = magView.shiftY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float dZoom = this.zoomFrom + ((this.zoomTo - this.zoomFrom) * interpolatedTime);
		// The cast truncates, so at time 0.5 this gives 127, and 255 is reached only at time 1.
		magView.flipAlpha = (int) (255 * interpolatedTime);

		magView.currentZoom = dZoom;
		magView.shiftX = org_shiftX - (org_shiftX * interpolatedTime);
		magView.shiftY = org_shiftY - (org_shiftY * interpolatedTime);
		
		// Filtering stays off for the first 90% and takes the default only in the final frames.
		if(interpolatedTime < 0.9f){
			magView.filteringOn = false;
		} else {
			magView.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
		}
		magView.computeDimension(magView.parentWidth, magView.parentHeight);
		magView.requestLayout();
	}
}
