/*
 * Draws a component's zone, or an action button image, through a mask bitmap tinted with the
 * component's back colour. The mask comes from the zip when a button image name is given;
 * otherwise MozzoIAC_LayoutHelper.generateMask builds it from page tiles. For the Bump, Alpha and
 * Rotate effects an endlessly reversing MozzoEffectAnimation is started on the view.
 * setEffectInterpolation stores the animation's progress in animationFactor, which both onDraw and
 * the layout helper read. Of the gestures, only single taps are reported as handled.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

public class MozzoMaskView extends View implements MozzoIACView {
	/**
	 * ZONE when no button image name is given, ACTION_BUTTON otherwise; this selects the tint and
	 * alpha rules used in onDraw.
	 */
	private Type type = null;
	public MozzoPage page;
	public MozzoIAComponent component;
	public MozzoMagView magView;
	public MozzoBitmap masking;
	private RectF srcRect = new RectF();
	private RectF dstRect = new RectF();
	private ColorMatrix cm = new ColorMatrix();
	private Paint paint = new Paint();
	private Matrix m = new Matrix();
	private Path path = new Path();
	/**
	 * Animation progress: 0 to 0.06 for Bump, and the raw interpolated time for the other effects.
	 */
	private float animationFactor;
	/**
	 * Remembers the button state drawn last, so the mask is dropped and reloaded only when the
	 * state changes.
	 */
	private boolean buttonIsOFF = true;
	public String buttonImageOff;
	private String buttonImageOn;

	public MozzoMaskView(Context con, MozzoPage p, MozzoIAComponent c, MozzoMagView window, String buttonOff, String buttonOn) {
		super(con);
		page = p;
		component = c;
		magView = window;
		buttonImageOff = buttonOff;
		buttonImageOn = buttonOn;
		startMozzoEffectAnimation();
		// A hidden component still gets its animation and layout; only its visibility is turned
		// off.
		if(component.hideInReader) setVisibility(View.INVISIBLE);

		if(buttonImageOff == null && buttonImageOn == null)
		{
			type = Type.ZONE;
		}
		else type = Type.ACTION_BUTTON;
	}

	private enum Type
	{
		ZONE,
		ACTION_BUTTON;
	}

	@Override
	public MozzoIAComponent getComponent() {
		return component;
	}

	@Override
	public MozzoPage getPage() {
		return page;
	}

	@Override
	public void layout() {
		if(component.zone!=null)
			MozzoIAC_LayoutHelper.layout(magView, this, this, animationFactor);
	}

	public void setMasking(MozzoBitmap m)
	{
		masking = m;
	}

	/**
	 * Bump pulses every 700 ms; Alpha and Rotate every 1200 ms. Any other effect name starts no
	 * animation, so animationFactor stays 0.
	 */
	public void startMozzoEffectAnimation()
	{
		if(component.effect!=null)
		{
			if(component.effect.equals("Bump"))
			{
				MozzoEffectAnimation mea1 = new MozzoEffectAnimation(this);
				mea1.setDuration(700);
				mea1.setRepeatMode(Animation.REVERSE);
				mea1.setRepeatCount(Animation.INFINITE);
				startAnimation(mea1);
			}
			else if(component.effect.equals("Alpha"))
			{
				MozzoEffectAnimation mea1 = new MozzoEffectAnimation(this);
				mea1.setDuration(1200);
				mea1.setRepeatMode(Animation.REVERSE);
				mea1.setRepeatCount(Animation.INFINITE);
				startAnimation(mea1);
			}
			else if(component.effect.equals("Rotate"))
			{
				MozzoEffectAnimation mea1 = new MozzoEffectAnimation(this);
				mea1.setDuration(1200);
				mea1.setRepeatMode(Animation.REVERSE);
				mea1.setRepeatCount(Animation.INFINITE);
				startAnimation(mea1);
			}
		}
	}

	/**
	 * Stops the effect and returns the mask to the bitmap manager. The masking field keeps its
	 * reference afterwards.
	 */
	public void unload()
	{
		clearAnimation();
		if(masking!=null) {
			MozzoBitmapManager.instance.unload(masking);
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		String buttonImageName = buttonImageOff;
		if(MozzoIAC_Button.class.isInstance(component))
		{
			MozzoIAC_Button button = (MozzoIAC_Button) component;
			// A button whose linked component is active shows its ON image. Clearing masking
			// forces the image to be fetched again under the new name.
			if(buttonImageOn!=null && !buttonImageOn.equals("") && button.isLinkedComponentActivated(magView)) //si le composant est ON
			{
				buttonImageName = buttonImageOn;
				masking = null;
				buttonIsOFF = false;
			}
			else {
				if(!buttonIsOFF)
					masking = null;
				buttonIsOFF = true;
			}
		}

		// Loops until it holds a locked mask. It builds the mask from tiles for a plain zone,
		// loads the named image from the zip for a button, or re-locks a mask that is already
		// present. An IOException breaks out, leaving masking null, and Thread.yield runs between
		// attempts.
		while(masking==null || !masking.lock) //retry until a locked mask bitmap is available
		{
			if(masking == null && buttonImageName == null) {
				try {
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, false);
				} catch (IOException e) {
					Log.e("MOZZO_READER", "IOException caught on mask generation", e);
					if(masking!=null) MozzoBitmapManager.instance.unload(masking);
					masking = null;
					break;
				}
			}
			else if(masking == null && buttonImageName != null) {
				try {
					masking = MozzoBitmapManager.instance.getFromZip(buttonImageName);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			else
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			Thread.yield();
		}

	    if(masking!=null)
	    {
	    	srcRect.set(0,0,masking.width,masking.height);
	    	dstRect.set(0,0,getWidth(),getHeight());

	    	float rotation_angle = 0;

	    	int A = Color.alpha(component.backColor);
	    	int R = Color.red(component.backColor);
	    	int G = Color.green(component.backColor);
	    	int B = Color.blue(component.backColor);

	    	// An Alpha button fades its paint alpha with the animation (factor 0.5 gives 127). A
	    	// zone uses the back colour's alpha, and other buttons draw opaque.
	    	if(component.effect!=null && component.effect.equals("Alpha") && type == Type.ACTION_BUTTON)
	    		paint.setAlpha((int)(255*animationFactor));
	    	else if(type == Type.ZONE)
	    		paint.setAlpha(A);
	    	else
	    		paint.setAlpha(255);

	    	if(component.effect!=null && component.effect.equals("Alpha") && type == Type.ZONE)
	    	{
	    		// Replaces RGB with the back colour and subtracts A*factor from the mask alpha.
	    		// With A 128 and factor 0.5, alpha drops by 64.
	    		cm.set(new float[]
	    		{ 0, 0, 0, 0, R, //red
	    		  0, 0, 0, 0, G, //green
	    		  0, 0, 0, 0, B, //blue
	    		  0, 0, 0, 1, -A*animationFactor });

	    		paint.setColorFilter(new ColorMatrixColorFilter(cm));
	    	}
			else if(component.effect!=null && (component.effect.equals("Bump") || component.effect.equals("Rotate"))  && type == Type.ZONE)
	    	{
				paint.setAlpha(255);
				// Blends each mask pixel toward the back colour by a = A/256 while keeping its
				// alpha. With A 128, half of the pixel's colour is replaced.
				float a = A/256f;
	    		cm.set(new float[]
				{ 1-a, 0, 0, 0, R*a, //red				
				0, 1-a, 0, 0, G*a, //green
				0, 0, 1-a, 0, B*a, //blue
				0, 0, 0, 1, 0 });

	    		paint.setColorFilter(new ColorMatrixColorFilter(cm));
	    	}
	    	else if(type == Type.ZONE)
	    	{
	    		// Paints the mask shape solidly in the back colour; the paint alpha set above
	    		// applies the translucency.
	    		cm.set(new float[]
	    		{ 0, 0, 0, 0, R, //red
	    		  0, 0, 0, 0, G, //green
	    		  0, 0, 0, 0, B, //blue
	    		  0, 0, 0, 1, 0 });

	    		paint.setColorFilter(new ColorMatrixColorFilter(cm));
	    	}

	    	if(component.effect!=null && component.effect.equals("Rotate"))
	    	{
		    	// Same angle formula as the layout helper. dstRect holds the unrotated scaled
		    	// size, which is smaller than the view's enlarged bounds.
		    	rotation_angle = 20*(animationFactor-0.5f);
		    	float maskWidthRatio = component.zone.maskWidth*magView.m_wRatioForPicto;
		    	float maskHeightRatio = component.zone.maskHeight*magView.m_hRatioForPicto;

		    	dstRect.set(0,0,maskWidthRatio, maskHeightRatio);
	    	}	    	

			if(!magView.zooming)
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);

			if(masking != null && masking.bmp != null)
	    	{
				m.reset();
	    		m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
	    		BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

				// Rotates about the bitmap centre in bitmap space before the rect-to-rect scaling,
				// then moves the result into the middle of the larger view.
				if(component.effect!=null && component.effect.equals("Rotate"))
		    	{
		    		m.preTranslate(masking.width/2, masking.height/2);

					m.preRotate(rotation_angle);

					m.preTranslate(-masking.width/2, -masking.height/2);

					int offset_w = (int)((getWidth()-dstRect.width())/2);
					int offset_h = (int)((getHeight()-dstRect.height())/2);

					m.postTranslate(offset_w, offset_h);		    	
		    	}
				shader.setLocalMatrix(m);
	    		paint.setShader(shader);

				// The bitmap rectangle is transformed by the same matrix as the shader, so the
				// filled area matches the scaled or rotated image exactly.
				path.reset();
				path.moveTo(0, 0);
				path.lineTo(masking.width, 0);
				path.lineTo(masking.width, masking.height);
				path.lineTo(0, masking.height);

				path.transform(m);

				canvas.drawPath(path, paint);
			}
			// Releases the lock taken in the retry loop so the manager may free the bitmap between
			// draws.
			masking.lock = false;
	    }
	    else
	    {
	    	int A = Color.alpha(component.backColor);
	    	int R = Color.red(component.backColor);
	    	int G = Color.green(component.backColor);
	    	int B = Color.blue(component.backColor);

	    	// With no mask, a button fills the whole view in its back colour with alpha lowered by
	    	// 256-A. A zone draws nothing.
	    	if(type == Type.ACTION_BUTTON)
	    	{
				cm.set(new float[]
		    	{ 0, 0, 0, 0, R, //red
		    	  0, 0, 0, 0, G, //green
		    	  0, 0, 0, 0, B, //blue
		    	  0, 0, 0, 1, -(256-A) });

				paint.setColorFilter(new ColorMatrixColorFilter(cm));
				canvas.drawPaint(paint);
	    	}
	    }
	}

	@Override
	public void setEffectInterpolation(float interpolatedTime) {
		if(!magView.zooming) {
			if(component.effect.equals("Bump"))
				animationFactor = 0.06f * interpolatedTime;
			else
				animationFactor = interpolatedTime;

			postInvalidate();
			magView.requestLayout();
		}
	}

	@Override
	public boolean acceptScroll() {
		return false;
	}

	@Override
	public boolean acceptDoubleTap() {
		return false;
	}

	@Override
	public boolean acceptSwipe() {
		return false;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean onSwipe(int axe, float x, float y, float vx, float vy) {
		return false;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean onScroll(float x, float y, float pivotX, float pivotY) {
		return false;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		// Single tap is the only gesture this view reports as handled.
		return true;
	}

	@Override
	public boolean onScale(float t, float cx, float cy) {
		return false;
	}

	@Override
	public boolean acceptTouchUp() {
		return false;
	}

	@Override
	public boolean acceptTouchDown() {
		return false;
	}

	@Override
	public boolean onTouchUp() {
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		return false;
	}

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}

	@Override
	public void reverseEffect() {
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
}
