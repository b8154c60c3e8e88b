/*
 * A view that draws nothing of its own and only answers the gesture calls. Scrolls and single taps
 * are always accepted and consumed, and touch up and down are refused. Double tap, swipe and scale
 * are accepted and consumed only while component.eventsDisabled is false. reverseEffect undoes
 * activation by unloading, showing the pictogram again and detaching from magView.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

public class MozzoTestView extends View implements MozzoIACView
{
	public MozzoMagView magView;
	public MozzoPage page;
	public MozzoIAComponent component;
	
	public MozzoTestView(Context context, MozzoPage p_page, MozzoIAComponent p_component, MozzoMagView p_magView)
	{
		super(context);
		
		page = p_page;
		component = p_component;
		magView = p_magView;
		
		// Sets layout params at construction: width wraps content and height fills the parent.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public void unload()
	{
		// Releases only the drawing cache; there is no statistic call or back-reference to clear.
		destroyDrawingCache();
	}

	@Override
	public void reverseEffect()
	{
		unload();
		
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}

	@Override
	public boolean acceptScroll()
	{
		return true;
	}

	@Override
	public boolean acceptDoubleTap()
	{
		// Double tap, swipe and scale follow eventsDisabled both for accepting and for handling.
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptSwipe()
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptScale()
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean onSwipe(int p_direction, float p_startX, float p_startY, float p_velocityX, float p_velocityY)
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean onDoubleTap(float p_posX, float p_posY)
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean onScroll(float p_distanceX, float p_distanceY, float p_areaX, float p_areaY)
	{
		return true;
	}

	@Override
	public boolean onSingleTap(float p_posX, float p_posY)
	{
		return true;
	}

	@Override
	public boolean onScale(float p_posX, float p_posY, float p_factor)
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptTouchUp()
	{
		return false;
	}

	@Override
	public boolean acceptTouchDown()
	{
		return false;
	}

	@Override
	public boolean onTouchUp()
	{
		return false;
	}

	@Override
	public boolean onTouchDown(float p_posX, float p_posY)
	{
		return false;
	}

	@Override
	public MozzoBitmap getMasking()
	{
		return null;
	}

	@Override
	public void setMasking(MozzoBitmap p_maskingBmp)
	{
		
	}

	@Override
	public void setEffectInterpolation(float p_interpolation)
	{
		
	}

	@Override
	public MozzoIAComponent getComponent()
	{
		return component;
	}
	
	@Override
	public MozzoPage getPage()
	{
		return page;
	}

	@Override
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	}
}
