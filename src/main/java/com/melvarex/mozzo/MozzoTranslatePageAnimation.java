/*
 * Slides the magazine view for a page change. flipAlpha ramps from 0 to 255 while
 * translateForFlipFromInterpolator grows to one full magazine height or width. The axis and sign
 * come from sens.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoTranslatePageAnimation extends Animation {
	
	private int sens;
	private MozzoMagView magView;

	public MozzoTranslatePageAnimation(MozzoMagView magView, int sens) {
		this.sens = sens;
		this.magView = magView;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		magView.flipAlpha = (int) (255 * interpolatedTime);
	
		// 1/2: vertical translation, 3/4: horizontal translation
		switch (sens) {
		case 1: 
			magView.translateForFlipFromInterpolator = magView.magHeight * interpolatedTime * -1;
			break;
		case 2:
			magView.translateForFlipFromInterpolator = magView.magHeight * interpolatedTime;
			break;
		case 3: 
			magView.translateForFlipFromInterpolator = magView.magWidth * interpolatedTime * -1;
			break;
		case 4:
			magView.translateForFlipFromInterpolator = magView.magWidth * interpolatedTime;
			break;
		}
		
		// Bitmap filtering is off for the middle of the slide and restored to the default near its
		// start and end.
		if ((interpolatedTime > 0.1) && (interpolatedTime < 0.95)) {
			magView.filteringOn = false;
		} else {
			magView.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
		}
		
		magView.requestLayout();
	}

}
