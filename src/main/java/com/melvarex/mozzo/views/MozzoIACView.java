/*
 * Contract for views that draw one interactive component over a magazine page. Each gesture
 * handler is paired with an accept query, and the interface also covers layout, the mask bitmap
 * the view draws with, hooks for animated effects and their reversal, and release of the view's
 * resources.
 */
package com.melvarex.mozzo.views;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.data.MozzoPage;

public interface MozzoIACView {
	public MozzoPage getPage();
	public MozzoIAComponent getComponent();
	public void layout();
	public boolean acceptTouchDown();
	public boolean onTouchDown(float x, float y);
	public boolean acceptTouchUp();
	public boolean onTouchUp();
	public boolean onDoubleTap(float x, float y);
	public boolean onSingleTap(float x, float y);
	public boolean acceptScroll();
	public boolean onScroll(float x, float y, float pivotX, float pivotY);
	public boolean acceptDoubleTap();
	public boolean onSwipe(int axe, float x, float y, float vx, float vy);
	public boolean acceptSwipe();
	public boolean onScale(float t, float cx, float cy);
	public boolean acceptScale();
	/**
	 * The mask is a bitmap kept by MozzoBitmapManager; generateMask in MozzoIAC_LayoutHelper
	 * checks this value first and skips its work when it is already set.
	 */
	public void setMasking(MozzoBitmap masking);
	public MozzoBitmap getMasking();
	public void unload();
	public void setEffectInterpolation(float interpolatedTime);
	public void reverseEffect();
}
