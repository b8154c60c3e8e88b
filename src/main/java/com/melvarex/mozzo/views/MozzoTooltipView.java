/*
 * Frames a web view with a soft drop shadow so that an interactive component shows as a tooltip.
 * The constructor adds the web view as the only child. onLayout insets it by 16 times the mag
 * view's picto ratios, and onDraw paints black gradients into that margin. reverseEffect closes
 * the tooltip: it unloads, detaches from the mag view and clears the mag view's
 * routeEventsToActivated flag.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoPage;

public class MozzoTooltipView extends RelativeLayout implements MozzoIACView
{
	public MozzoMagView magView;
	public MozzoWebView webView;
	
	public MozzoIAComponent component;
	public MozzoPage page;
	
	public MozzoTooltipView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView, MozzoWebView webView)
	{
		super(context);
		// ViewGroups skip onDraw by default, so without this call the shadow would never be
		// painted.
		setWillNotDraw(false);
		
		this.magView = magView;
		this.component = component;
		this.webView = webView;
		this.page = page;
		
		addView(webView);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The child is placed directly, inset by 16 times each picto ratio and ending that far
		// inside its own measured size. With a 400x300 measurement and ratios of 1.5 it gets (24,
		// 24, 376, 276), and the int casts drop any fraction.
		webView.layout((int)(16 * this.magView.m_wRatioForPicto), (int)(16 * this.magView.m_hRatioForPicto), (int)(webView.getMeasuredWidth() - 16 * this.magView.m_wRatioForPicto), (int)(webView.getMeasuredHeight() - 16 * this.magView.m_hRatioForPicto));
	}

	@Override
	public void onDraw(Canvas c)
	{
		super.onDraw(c);
		
		// Draw shadow around tooltip
		
		// Left
		Shader l = new LinearGradient(0.0f, 0.0f, 16.0f, 0.0f, 0x00000000, 0xaa000000, Shader.TileMode.CLAMP);
		// Each edge band is 16 pixels wide and fades from transparent at the outer edge to black
		// at alpha 0xaa at the inner edge. The bands stop 16 pixels from each end and leave the
		// corners to radial gradients. These sizes are fixed pixels and are not scaled by the
		// picto ratios.
		Paint p = new Paint();
		p.setShader(l);
		c.drawRect(0, 16, 16, getHeight() - 16, p);
		
		// Right
		l = new LinearGradient(getWidth() - 16, 0.0f, getWidth(), 0.0f, 0xaa000000, 0x00000000, Shader.TileMode.CLAMP);
		p = new Paint();
		p.setShader(l);
		c.drawRect(getWidth() - 16, 16, getWidth(), getHeight() - 16, p);
		
		// Top
		l = new LinearGradient(0.0f, 0.0f, 0.0f, 16.0f, 0x00000000, 0xaa000000, Shader.TileMode.CLAMP);
		p = new Paint();
		p.setShader(l);
		c.drawRect(16, 0, getWidth() - 16, 16, p);
		
		// Bottom
		l = new LinearGradient(0.0f, getHeight() - 16, 0.0f, getHeight(), 0xaa000000, 0x00000000, Shader.TileMode.CLAMP);
		p = new Paint();
		p.setShader(l);
		c.drawRect(16, getHeight() - 16, getWidth() - 16, getHeight(), p);
		
		// Corners
		
		// Top left
		l = new RadialGradient(16, 16, 16, 0xaa000000, 0, Shader.TileMode.CLAMP);
		// Each corner uses a radial gradient centred on its inner corner with radius 16, dark at
		// the centre and clear at the rim, so it meets both neighbouring bands.
		p = new Paint();
		p.setShader(l);
		c.drawRect(0, 0, 16, 16, p);
		
		// Top right
		l = new RadialGradient(getWidth() - 16, 16, 16, 0xaa000000, 0, Shader.TileMode.CLAMP);
		p = new Paint();
		p.setShader(l);
		c.drawRect(getWidth() - 16, 0, getWidth(), 16, p);
		
		// Bottom left
		l = new RadialGradient(16, getHeight() - 16, 16, 0xaa000000, 0, Shader.TileMode.CLAMP);
		p = new Paint();
		p.setShader(l);
		c.drawRect(0, getHeight() - 16, 16, getHeight(), p);
		
		// Bottom right
		l = new RadialGradient(getWidth() - 16, getHeight() - 16, 16, 0xaa000000, 0, Shader.TileMode.CLAMP);
		p = new Paint();
		p.setShader(l);
		c.drawRect(getWidth() - 16, getHeight() - 16, getWidth(), getHeight(), p);
	}
	
	@Override
	public void unload()
	{
		// The statistics object is static and may be null, so the stop event is sent only when it
		// exists.
		if (MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		webView.unload();
	}
	
	@Override
	public void layout()
	{
		
	}

	/**
	 * Getters
	 */
	@Override
	public MozzoIAComponent getComponent() { return component; }
	
	@Override
	public MozzoPage getPage() { return page; }
	
	/**
	 * Callbacks
	 */
	@Override
	public void setEffectInterpolation(float factor) {}
	
	/**
	 * Event handlers
	 */
	@Override
	public boolean acceptScroll() { return true; }

	/**
	 * Scroll and scale are always taken. Swipe is taken only while the component's events are
	 * enabled. Double tap and touch up/down are never taken.
	 */
	@Override
	public boolean acceptDoubleTap() { return false; }

	@Override
	public boolean acceptScale() { return true; }

	@Override
	public boolean acceptSwipe() { return !component.eventsDisabled; }

	@Override
	public boolean acceptTouchUp() { return false; }

	@Override
	public boolean acceptTouchDown() { return false; }

	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velX, float velY) { return !component.eventsDisabled; }

	@Override
	public boolean onDoubleTap(float x, float y) { return false; }

	@Override
	public boolean onScroll(float dx, float dy, float ddx, float ddy) { return true; }

	@Override
	public boolean onSingleTap(float x, float y) { return true; }

	@Override
	public boolean onScale(float x, float y, float factor) { return true; }

	@Override
	public boolean onTouchUp() { return false; }

	@Override
	public boolean onTouchDown(float x, float y) { return false; }

	@Override
	public MozzoBitmap getMasking() { return null; }

	@Override
	public void setMasking(MozzoBitmap mBmp) { }

	@Override
	public void reverseEffect()
	{
		// Unload runs before the view leaves the mag view. The picto is then shown again and a
		// relayout is requested so the page redraws without the tooltip.
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
}
