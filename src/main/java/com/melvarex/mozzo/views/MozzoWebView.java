/*
 * Shows an interactive component's web content inside a page area, clipped to the component's zone
 * shape and optionally revealed by an entrance effect. layout() places the view through
 * MozzoIAC_LayoutHelper and, when an effect is configured and has not run, starts a one-second
 * MozzoEffectAnimation. While the view is not ready and effectFactor, set through
 * setEffectInterpolation, is not -1, onDraw paints a background-coloured placeholder rectangle
 * instead of the page. onAnimationEnd then marks the view ready and requests a new layout.
 * Clipping takes one of two paths: without hardware acceleration the zone clips the canvas, and
 * with it a non-rectangular zone is shaped by drawing a mask bitmap over the content.
 */
package com.melvarex.mozzo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;

public class MozzoWebView extends WebView implements MozzoIACView, Animation.AnimationListener
{    
	public MozzoIAComponent component;
	public MozzoPage page;
	public MozzoMagView magView;
	
    /**
	 * Clipping
	 */
    public boolean doClipping = true;
    /**
     * Mask for non-rectangular zones on hardware-accelerated canvases. It is set through
     * setMasking or replaced in onDraw by the bitmap manager's lockBitmap result, and null means
     * no mask is available yet.
     */
    public MozzoBitmap masking = null;
    
    /**
     * Animation effect
     */
    private volatile boolean ready = false;
    /**
     * -1 means no interpolation factor has arrived yet. While it holds, onDraw draws the content
     * normally and layout may start the effect. ready is written when the animation ends and read
     * in onDraw, and volatile makes that write visible to the draw.
     */
    private float effectFactor = -1.0f;
    
    /**
     * Clipping data
     */
	private Matrix m = new Matrix();
	/**
	 * These are kept as fields and reused on each draw. paint carries the mask shader, filtering
	 * fills the placeholder during the effect, and the rects hold the placeholder and mask bounds.
	 */
	private Paint paint = new Paint();
	private Paint filtering = new Paint();
	private RectF dstRect = new RectF(), srcRectMask = new RectF(), dstRectMask = new RectF();
    
    /**
     * These two constructors leave component, page and magView null. onDraw, layout and the event
     * methods dereference those fields, so only the four-argument constructor gives a usable view.
     */
    public MozzoWebView(Context context)
	{
		super(context);
	}
    
    public MozzoWebView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    public MozzoWebView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView)
    {
        super(context);
        this.page = page;
        this.component = component;
        this.magView = magView;
        
    	setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	setVerticalScrollBarEnabled(false);
    	setHorizontalScrollBarEnabled(false);
    	
    	// JavaScript, plugins, pinch zoom without on-screen controls, a wide viewport and overview
    	// loading are switched on, so the page is zoomed out to fit and can be zoomed by gesture.
    	getSettings().setPluginState(WebSettings.PluginState.ON);
    	getSettings().setJavaScriptEnabled(true);
    	getSettings().setBuiltInZoomControls(true);
    	getSettings().setDisplayZoomControls(false);
    	getSettings().setLoadWithOverviewMode(true);
    	getSettings().setUseWideViewPort(true);
    	getSettings().setSupportZoom(true);
    	
    	setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);
    	
    	// opacity is a percentage. A value of 0 gives a fully transparent background. Otherwise
    	// alpha is opacity*255/100 in integer arithmetic, placed in the top byte over backColor's
    	// RGB: opacity 50 with backColor 0x336699 gives alpha 127 and the colour 0x7F336699.
    	if (component.opacity == 0)
			setBackgroundColor(0x00000000);
		else
			setBackgroundColor(((component.opacity * 255 / 100) << 24) & 0xFF000000 | (component.backColor & 0x00FFFFFF));
    	
    	// Forces a software layer when the mag view uses hardware acceleration. The same call is
    	// repeated in onDraw and layout.
    	if (magView.hardwareAcc)
    		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	
    	setWebChromeClient(new WebChromeClient()
    	{
    		// Sends page console output to the verbose log, and returning true marks the message
    		// as handled.
    		@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				Log.v("Android WebView ChromeClient ", cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
                        + cm.sourceId());
				return true;
			}
    	});
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
    	if (magView.hardwareAcc)
    		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	
    	if (doClipping)
    	{
	    	// The real content is drawn once the effect has finished, or while no effect factor
	    	// has been set. Otherwise the placeholder branch below runs.
	    	if (ready || effectFactor == -1.0f)
	    	{
		    	// The save count lets the zone clip applied below be undone with one restore after
		    	// drawing.
		    	final int nSaveCount = canvas.save();
	    		
	    		// Without hardware acceleration the zone clips the canvas directly, using the
	    		// picto ratios and the current scroll offsets.
	    		if (!MozzoHardwareAcc.isHardwareAccelerated(this))
	    			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, true, component.backColor, false, computeHorizontalScrollOffset(), computeVerticalScrollOffset());
	    		
		    	super.onDraw(canvas);
		    	
				// With hardware acceleration, a non-rectangular zone is shaped by painting the
				// mask over the content already drawn rather than by clipping, and rectangular
				// zones skip this step.
				if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
				{
					// When there is no mask, generateMask is asked to build one for this view. If
					// masking is still null after that, or lockBitmap returns null, nothing is
					// masked in this frame.
					if (masking == null)
					{
						try
						{
							MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
						}
						catch (IOException e)
						{
							Log.e("MOZZO_READER", "IOException caught while generating mask for web view");
						}
					}
					else
						masking = MozzoBitmapManager.instance.lockBitmap(masking);
					
					if (masking != null)
					{
						// FILL stretches the mask to the view, so a 200x100 mask on a 400x300 view
						// is scaled by 2 horizontally and 3 vertically and then shifted by the
						// scroll offset.
						srcRectMask.set(0, 0, masking.width, masking.height);
						dstRectMask.set(0, 0, this.getWidth(), this.getHeight());
						Shader s = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						m.reset();
						m.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);
						
						float l = this.getScrollX();
						float h = this.getScrollY();
						
						m.postTranslate(l, h);
						s.setLocalMatrix(m);
						paint.setShader(s);
						canvas.drawRect(dstRectMask, paint);
						
						// Clears the bitmap's lock flag once this frame has drawn it.
						masking.lock = false;
					}
				}
				
				canvas.restoreToCount(nSaveCount);
	    	}
	    	else
	    	{
	        	// During the effect, a rectangle the size of the view filled with backColor stands
	        	// in for the page content.
	        	dstRect.set(0, 0, this.getWidth(), this.getHeight());
		    	
	    		if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
		    		filtering.setAlpha((int)(255f * effectFactor));
	    		else
	    		{
	    			// Push effects slide the rectangle in from one side by (1 - effectFactor)
	    			// times the view's width or height. For PushLeft on a view 400 wide, a factor
	    			// of 0.25 shifts it by -300, and the shift reaches 0 at factor 1.
	    			if (component.effect.equals("PushLeft"))
	    			{
	    				int nShiftX = -(int)((1.0 - effectFactor) * (double)this.getWidth());
	    				dstRect.left += nShiftX;
	    				dstRect.right += nShiftX;
	    			}
	    			else if (component.effect.equals("PushRight"))
	    			{
	    				int nShiftX = (int)((1.0 - effectFactor) * (double)this.getWidth());
	    				dstRect.left += nShiftX;
	    				dstRect.right += nShiftX;
	    			}
	    			else if (component.effect.equals("PushTop"))
	    			{
	    				int nShiftY = -(int)((1.0 - effectFactor) * (double)this.getHeight());
	    				dstRect.top += nShiftY;
	    				dstRect.bottom += nShiftY;
	    			}
	    			else if (component.effect.equals("PushDown"))
	    			{
	    				int nShiftY = (int)((1.0 - effectFactor) * (double)this.getHeight());
	    				dstRect.top += nShiftY;
	    				dstRect.bottom += nShiftY;
	    			}
	    		}
	    		
	    		filtering.setColor(component.backColor);
	    		filtering.setStyle(Paint.Style.FILL);
	    		
	    		// Here the clip gets zero scroll offsets, unlike the clip in the content path.
	    		if (!MozzoHardwareAcc.isHardwareAccelerated(this))
	    			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, 0, 0);
	    		
	    		canvas.drawRect(dstRect, filtering);
	    		
	    		// The same mask step as in the content path, applied over the placeholder.
	    		if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
	    		{
    				if (masking == null)
    				{
    					try
						{
							MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
						}
						catch (IOException e)
						{
							Log.e("MOZZO_READER", "IOException caught while generating mask for web view");
						}
    				}
    				else
    					masking = MozzoBitmapManager.instance.lockBitmap(masking);
    				
    				if (masking != null)
    				{
    					srcRectMask.set(0, 0, masking.width, masking.height);
    					dstRectMask.set(0, 0, this.getWidth(), this.getHeight());
    					Shader s = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    					m.reset();
    					m.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);
    					
    					float l = this.getScrollX();
    					float h = this.getScrollY();
    					
    					m.postTranslate(l, h);
    					s.setLocalMatrix(m);
    					paint.setShader(s);
    					canvas.drawRect(dstRectMask, paint);
    					
    					masking.lock = false;
    				}
	    		}
	    	}
    	}
    	else
    		super.onDraw(canvas);
    }

	@Override
	public void unload()
	{
		if (MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		
		// destroy releases the WebView's internal state, so after unload this view cannot load or
		// draw content again.
		this.destroy();
		
		this.destroyDrawingCache();
	}
	
    @Override
	public void layout()
	{
    	if (magView.hardwareAcc)
    		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	
    	MozzoIAC_LayoutHelper.layout(magView, this, this, -1.0f);
    	
    	// The effect starts at most once: only while the view is not ready and no factor has
    	// arrived. With no effect (null or "None") the view becomes ready at once. With an effect
    	// and a factor already set, readiness waits for onAnimationEnd.
    	if (!ready)
    	{
    		if (effectFactor == -1.0f && component.effect != null && !component.effect.equals("None"))
    		{
    			MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
    			oEffect.setDuration(1000);
    			oEffect.setAnimationListener(this);
    			this.startAnimation(oEffect);
    		}
    		else if (component.effect == null || component.effect.equals("None"))
    			ready = true;
    	}
    	
		// For hardware-accelerated non-rectangular zones the mask is rebuilt on every layout call,
		// so it matches the current layout.
		if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
		{
			try
			{
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			}
			catch (IOException e)
			{
				Log.e("MOZZO_READER", "IOException caught while generating mask for web view");
			}
		}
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
    public void setEffectInterpolation(float factor)
    {
        // Stores the effect's progress. postInvalidate may be called off the UI thread, and it
        // leads to an onDraw that reads the new factor.
        effectFactor = factor;
        postInvalidate();
    }
	
	/**
	 * Event handlers
	 */
	@Override
	public boolean acceptScroll() { return true; }

	/**
	 * Double tap, scale and swipe follow the component's eventsDisabled flag. Scroll and single
	 * tap always report true, and touch up/down always report false.
	 */
	@Override
	public boolean acceptDoubleTap() { return !component.eventsDisabled; }

	@Override
	public boolean acceptScale() { return !component.eventsDisabled; }

	@Override
	public boolean acceptSwipe() { return !component.eventsDisabled; }

	@Override
	public boolean acceptTouchUp() { return false; }

	@Override
	public boolean acceptTouchDown() { return false; }

	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velX, float velY) { return !component.eventsDisabled; }

	@Override
	public boolean onDoubleTap(float x, float y) { return !component.eventsDisabled; }

	@Override
	public boolean onScroll(float dx, float dy, float ddx, float ddy) { return true; }

	@Override
	public boolean onSingleTap(float x, float y) { return true; }

	@Override
	public boolean onScale(float x, float y, float factor) { return !component.eventsDisabled; }

	@Override
	public boolean onTouchUp() { return false; }

	@Override
	public boolean onTouchDown(float x, float y) { return false; }

	@Override
	public MozzoBitmap getMasking() { return masking; }

	@Override
	public void setMasking(MozzoBitmap mBmp) { this.masking = mBmp; }
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// The ready check means the relayout happens once, and afterwards onDraw takes the content
		// path.
		if (!ready)
		{
			ready = true;
			requestLayout();
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void reverseEffect()
	{
		// Unloads first, then shows the picto again, detaches from the mag view, clears
		// routeEventsToActivated and requests a relayout.
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
}
