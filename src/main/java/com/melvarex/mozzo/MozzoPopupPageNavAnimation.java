/*
 * Animates the page navigator in or out: each frame sets controller.slidePageNav to the
 * interpolated time, or to its complement when not up, then requests a layout.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoPopupPageNavAnimation extends Animation
{
	private boolean up;
	private MozzoReaderController controller;
	
	public MozzoPopupPageNavAnimation(MozzoReaderController controller, boolean up)
	{
		this.controller = controller;
		this.up = up;
	}

	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		if (up)
		{
			controller.slidePageNav = interpolatedTime;
		}
		else
		{
			controller.slidePageNav = 1 - interpolatedTime;
		}
		
		controller.requestLayout();
	}
}
