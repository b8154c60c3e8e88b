/*
 * Shows a 3D object as a turntable of pre-rendered pictures. The constructor lists the files
 * starting with "im-" in the object's unpacked directory and sorts them in numeric order, and
 * onDraw paints the picture at currentPicture stretched over the view. It can add a foreground
 * image and, under hardware acceleration with a non-rectangular zone, a mask bitmap. Horizontal
 * scrolls step currentPicture directly, while a swipe stores a velocity that onTouchUp turns into
 * a MozzoEffectAnimation whose interpolation callbacks keep stepping the index ever more slowly.
 * The same animation class plays the appearance effect on first layout, and onAnimationEnd then
 * marks the view ready, which gates scrolling, deceleration steps and the foreground.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_3DObj;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.melvarex.mozzo.utils.MozzoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Mozzo3DObjectView extends View implements MozzoIACView, Animation.AnimationListener
{
	// component data and rendering context
	private MozzoIAC_3DObj	component;
	/**
	 * Set through setMasking or relocked in onDraw, released in unload, and null until a mask
	 * exists.
	 */
	public MozzoBitmap		masking;
	private MozzoPage		page;
	private MozzoMagView	magView;

	// view statuses
	private volatile boolean ready = false;
	/**
	 * True between onAnimationStart and onAnimationEnd; while it is set, onTouchUp starts no new
	 * animation.
	 */
	private volatile boolean animating = false;
	/**
	 * The value -1 means no interpolation has run yet, so layout starts the appearance effect only
	 * once and onDraw applies no effect offsets.
	 */
	private float effectFactor = -1;
	/**
	 * Set by onScroll and cleared when an animation ends, so a swipe starts a deceleration only
	 * right after a drag.
	 */
	private boolean scrolling = false;
	/**
	 * Signed scrub speed from onSwipe, clamped to ±1000, which also serves as the deceleration
	 * duration in milliseconds.
	 */
	private float velocity;

	// list of viewed pictures
	private ArrayList<String> pictures = new ArrayList<String>();
	/**
	 * Index into pictures, kept within [0, size) by wrap-around in onScroll and
	 * setEffectInterpolation.
	 */
	private int currentPicture = 0;

	// hardware acceleration toggle
	private boolean hardwareAcc = false;
	
	public Mozzo3DObjectView(Context context, MozzoPage page, MozzoIAC_3DObj component, MozzoMagView mag)
	{
		super(context);

		// save reference to useful object
		this.page = page;
		this.component = component;
		magView = mag;

		// query the 3D object directory for pictures
		File dir = MozzoFileProxy.getDir(magView.mzFile.contentId + "/" + component.zipFilename.substring(0, component.zipFilename.length()-4));
		String[] files = dir.list(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.startsWith("im-");
			}
		});
		// store pictures name
		for(int i = 0; i < files.length; i++)
			pictures.add(files[i]);
		// sort picture names
		Comparator<String> comparator = new Comparator<String>()
		{
			// For example, with "im-2" and "im-10" the prefixes match, then 2 < 10 returns -1, so
			// im-2 sorts before im-10, unlike plain string order.
			@Override
			public int compare(String object1, String object2)
			{
				// this comparator sorts strings and considers digit substrings as numerical values
				int result = -1;
				int indexObj1;
				int indexObj2 = indexObj1 = 0;
				int lengthObj1 = object1.length();
				int lengthObj2 = object2.length();
				while(indexObj1 < lengthObj1 && indexObj2 < lengthObj2)
				{
					// if both character are numerical, build both numeric values
					if(	object1.charAt(indexObj1) >= '0' &&
						object1.charAt(indexObj1) <= '9' &&
						object2.charAt(indexObj2) >= '0' &&
						object2.charAt(indexObj2) <= '9')
					{
						int value1 = 0;
						int value2 = 0;
						while(	indexObj1 < lengthObj1 &&
								object1.charAt(indexObj1) >= '0' &&
								object1.charAt(indexObj1) <= '9')
							value1 = value1 * 10 + ((int)object1.charAt(indexObj1++) - '0');
						while(	indexObj2 < lengthObj2 &&
								object2.charAt(indexObj2) >= '0' &&
								object2.charAt(indexObj2) <= '9')
							value2 = value2 * 10 + ((int)object2.charAt(indexObj2++) - '0');
						if(value1 < value2)
							return result;
						if(value1 > value2)
							return 1;
					}
					else if(object1.charAt(indexObj1) != object2.charAt(indexObj2))
					{
						return object1.charAt(indexObj1) < object2.charAt(indexObj2) ? -1 : 1;
					}
					indexObj1++;
					indexObj2++;
				}
				// When one string runs out first, the shorter one sorts first; when both run out
				// together, the length difference decides.
				if(indexObj1 == lengthObj1 && indexObj2 == lengthObj2)
					result = lengthObj1 - lengthObj2;
				else if(indexObj1 == lengthObj1)
					result = -1;
				else
					result = 1;
				return result;
			}
		};
		// The sorted order is the viewing order: incrementing currentPicture walks the sequence
		// and wraps from the last picture back to the first.
		Collections.sort(pictures, comparator);

		// enable drawing (needed for no-layout view)
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Checked on each draw, it chooses between clipping the canvas in software and overlaying
		// the mask bitmap in hardware.
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		// Saved so that the clip set by setClipping is undone at the end of the draw.
		int nSaveCount = canvas.save();
		Paint filtering = new Paint();
		RectF dstRect = new RectF(0, 0, getWidth(), getHeight());
		filtering.setAlpha(255);

		if(!hardwareAcc)
			component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);

		// compute the dstRect while considering special effect
		if(!ready && effectFactor != -1)
		{
			if(	component.effect.equals("Alpha") ||
				component.effect.equals("Dissolve") ||
				component.effect.equals("Divide"))
			{
				// A factor of 0.5 gives alpha 127.
				filtering.setAlpha((int)(effectFactor * 255));
			}
			else if(component.effect.equals("PushLeft"))
			{
				// With width 400 and factor 0.25 the shift is -300, so the picture slides in from
				// the left and reaches its place at factor 1.
				int nShiftX = -(int)((1. - effectFactor) * getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushRight"))
			{
				// Mirrors PushLeft: the picture starts shifted right by (1 - factor) of the width.
				int nShiftX = (int)((1. - effectFactor) * getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushTop"))
			{
				int nShiftY = -(int)((1. - effectFactor) * getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			else if(component.effect.equals("PushDown"))
			{
				int nShiftY = (int)((1. - effectFactor) * getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
		}
		// bitmap filtering is only enabled once the effect is over and while not zooming
		else if(!magView.zooming)
		{
			filtering.setFilterBitmap(true);
			filtering.setAntiAlias(true);
		}

		// render the background rect
		if(component.opacity > 0)
		{
			// Opacity is a percentage, so 50 gives alpha 50 * 255 / 100 = 127, and values of 100
			// or more give full alpha.
			Paint paint = new Paint();
			paint.setColor(component.backColor);
			if(component.opacity < 100)
				paint.setAlpha(component.opacity * 255 / 100);
			else
				paint.setAlpha(255);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(dstRect, paint);
		}

		// draw the current picture
		try
		{
			// get the correct picture for drawing
			MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(pictures.get(currentPicture), component.zipFilename.substring(0, component.zipFilename.length() - 4));
			if(bmp != null)
			{
				RectF srcRect = new RectF(0, 0, bmp.width, bmp.height);
				Matrix matrix = new Matrix();
				// FILL stretches the picture to the view without keeping its aspect ratio.
				matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
				canvas.drawBitmap(bmp.bmp, matrix, filtering);
				bmp.lock = false;	// release the bitmap lock once drawn
			}
		}
		catch (IOException e1)
		{
			Log.e("MOZZO_READER", "IOException caught while rendering object 3D view", e1);
		}

		// draw the foreground image
		if(ready && component.foregroundImage != null && !component.foregroundImage.equals("") )
		{
			try
			{
				MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
				float wRatio = (float)getWidth() / (float)foregroundImage.bmp.getWidth();
				float hRatio = (float)getHeight() / (float)foregroundImage.bmp.getHeight();
				RectF srcForegroundRect = new RectF(0, 0, foregroundImage.bmp.getWidth(), foregroundImage.bmp.getHeight());
				// The rectangle is centred, and its half sizes are the bitmap's half sizes times
				// the view-to-bitmap ratios, which is about the view size. For example, a view of
				// 400 and a bitmap of 200 give a ratio of 2 and x from 200 - 100 * 2 = 0 to 400.
				RectF dstForegroundRect = new RectF(	(getWidth() >> 1) - (foregroundImage.bmp.getWidth() >> 1) * wRatio,
														(getHeight() >> 1) - (foregroundImage.bmp.getHeight() >> 1) * hRatio,
														(getWidth() >> 1) + (foregroundImage.bmp.getWidth() >> 1) * wRatio,
														(getHeight() >> 1) + (foregroundImage.bmp.getHeight() >> 1) * hRatio);
				Matrix matrix = new Matrix();
				matrix.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
				// In hardware mode the foreground is painted as a shader-filled rect through the
				// filtering paint; this happens after the main picture is drawn, so the shader
				// never affects it.
				if(hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(foregroundImage.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					shader.setLocalMatrix(matrix);
					filtering.setShader(shader);
					canvas.drawRect(dstForegroundRect, filtering);
				}
				else
					canvas.drawBitmap(foregroundImage.bmp, matrix, filtering);

				foregroundImage.lock = false;
			}
			catch (IOException e)
			{
				Log.e("MOZZO_READER", "IOException caught while drawing diaporama", e);
			}
		}
		
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			// A mask is generated here only when layout has not produced one; otherwise the
			// existing mask is relocked and the field takes the instance that lockBitmap returns.
			if(masking == null)
			{
				try
				{
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				}
				catch (IOException e)
				{
					Log.e("MOZZO_READER", "IOException caught while generating mask for 3D object view");
				}
			}
			else
			{
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			}
			
			if(masking != null)
			{
				// stretch the mask over the whole view
				RectF srcRectMask = new RectF(0, 0, masking.width, masking.height);
				// Like the picture, the mask is stretched over the whole view.
				RectF dstRectMask = new RectF(0, 0, getWidth(), getHeight());
				Matrix matrix = new Matrix();
				matrix.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);
					
				if(hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					Paint paint = new Paint();
					shader.setLocalMatrix(matrix);
					paint.setShader(shader);
					canvas.drawRect(dstRectMask, paint);
				}
				else
					canvas.drawBitmap(masking.bmp, matrix, null); // draw the bitmap with a cropped clip

				masking.lock = false;
			}
		}
		
		canvas.restoreToCount(nSaveCount); // restore the canvas clip rect
	}

	@Override
	public void unload()
	{
		// Reports the end of the interaction when a statistics hook is set, cancels any running
		// animation so no more interpolation callbacks step the picture, and frees the mask.
		if(MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		if(getAnimation() != null)
		{
			getAnimation().cancel();
			setAnimation(null);
		}
		destroyDrawingCache();
		if(masking != null)
			MozzoBitmapManager.instance.unload(masking);
	}

	@Override
	public void layout()
	{
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		
		// Generating the mask at layout time means onDraw usually finds it already prepared in
		// hardware mode.
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			try
			{
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			}
			catch (IOException e)
			{
				Log.e("MOZZO_READER", "IOException caught while generating mask for 3D object view");
			}
		}

		// if there is no animating triggered (first display)
		if(!ready)
		{
			// play the appearance effect if one is set and not started yet
			if(effectFactor == -1 && component.effect != null && !component.effect.equals("None"))
			{
				// The appearance effect runs for 1000 ms and onAnimationEnd then sets ready; once
				// any interpolation has set effectFactor, a later layout does not restart it.
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				startAnimation(oEffect);
			}
			// no effect to play: the view is ready at once
			else if(component.effect == null || component.effect.equals("None"))
				ready = true;
		}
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
	public void setEffectInterpolation(float factor)
	{
		// Before the view is ready, the factor only drives the appearance effect in onDraw.
		if(ready)
		{
			// during the deceleration phase, the picture step decreases quadratically with the interpolation factor
			float x = velocity * (1.0f - factor) * 0.025f;
			if(x < 0.0f)
				currentPicture -= (int)(x * x * 0.01);
			else
				currentPicture += (int)(x * x * 0.01);
			// Wrap-around keeps the index in range, so with 36 pictures an index of -3 becomes 33.
			while(currentPicture < 0)
				currentPicture += pictures.size();
			while(currentPicture >= pictures.size())
				currentPicture -= pictures.size();
		}

		effectFactor = factor;
		postInvalidate();
	}

	@Override
	public boolean acceptScroll()
	{
		return true;
	}

	@Override
	public boolean acceptDoubleTap()
	{
		return false;
	}

	@Override
	public boolean acceptScale()
	{
		return false;
	}

	@Override
	public boolean acceptSwipe()
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
	{
		boolean handled = false;
		if(!component.eventsDisabled)
		{
			// a swipe with a velocity of x inches per second is treated like a scrub with a velocity of x * 75
			velocity = (int)(MozzoUtils.getInchForPixelWidth(velocityX) * 75);
			// clamp maximum speed
			if(velocityX > 0)
				velocity = Math.min(velocity, 1000);
			else
				velocity = Math.max(velocity, -1000);
			// launch a deceleration phase
			if(scrolling)
				handled = onTouchUp();
		}
		// return whether the deceleration phase handled the swipe
		return handled;
	}

	@Override
	public boolean onDoubleTap(float x, float y)
	{
		return false;	// won't handle double tap
	}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY)
	{
		if(ready)
		{
			// Cancels a running deceleration so the drag takes over.
			if(getAnimation() != null)
				getAnimation().cancel();

			// scrolling is 75 times the x distance in inches
			scrolling = true;
			// At xdpi 160, a 32 px distance is 0.2 inches and moves the index back by 15, while a
			// negative distance moves it forward.
			currentPicture -= (int)(MozzoUtils.getInchForPixelWidth(x) * 75);

			// correct the currentPicture to be sure we are located inside the array size
			while(currentPicture < 0)
				currentPicture += pictures.size();
			while(currentPicture >= pictures.size())
				currentPicture -= pictures.size();

			// update view
			postInvalidate();

			return true;
		}

		// Before the appearance effect ends, scrolls are still consumed but move nothing.
		return true;
	}

	@Override
	public boolean onSingleTap(float x, float y)
	{
		return true;	// single taps are consumed
	}

	@Override
	public boolean onScale(float x, float y, float diff)
	{
		return false;	// won't handle scale
	}
	
	@Override
	public boolean acceptTouchUp()
	{
		return true;
	}

	@Override
	public boolean acceptTouchDown()
	{
		return true;
	}
	
	@Override
	public boolean onTouchUp()
	{
		// While an animation runs, the touch-up is consumed without starting another animation.
		if(!animating)
		{
			if(scrolling && velocity != 0)
			{
				MozzoEffectAnimation animation = new MozzoEffectAnimation(this);
				animation.setAnimationListener(this);
				// The duration in milliseconds equals |velocity|, so faster swipes decelerate
				// longer, up to 1000 ms.
				animation.setDuration((long) Math.abs(velocity));
				startAnimation(animation);
				return true;
			}

			return false;
		}
		return true;
	}
	
	@Override
	public boolean onTouchDown(float x, float y)
	{
		// if the object is part of the page, just stop the animation to prevent the deceleration phase
		if(ready && getAnimation() != null)
			getAnimation().cancel();
		// by default return false since we don't want to intercept onTouchUp()
		return false;
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// The appearance effect and the deceleration share this listener: either one resets the
		// scrub state, and the first to end marks the view ready.
		animating = false;
		scrolling = false;
		velocity = 0;
		if(ready == false)
			ready = true;
		postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		animating = true;
	}
	
	@Override
	public MozzoBitmap getMasking()
	{
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp)
	{
		masking = mBmp;
	}
	
	// remove the view from the magview
	@Override
	public void reverseEffect()
	{
		// Unloads first so the animation and mask are released before the view leaves the magazine
		// view; the pictogram is then shown again and events stop being routed to this view.
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
}
