/*
 * Shows a row of vertical character wheels, one per digit of the component. Each wheel is dragged
 * to pick a character from '0' to '9' or from 'a' to 'z', following component.isNumeric. The
 * constructor loads the string stored under component.key, or a default, and setValue writes it
 * back. onScroll adds the drag to the shift of the wheel under the finger, and clipShift bounds
 * it. onTouchUp passes each wheel still marked as scrolling to stopScrolling, which snaps to a
 * whole character and eases the rest away; when that ends, the joined values are stored again.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.IAC.MozzoIAC_EditSpinner;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

import java.util.ArrayList;

public class MozzoSpinnerView extends ViewGroup implements MozzoIACView
{
	/**
	 * One wheel. value is the centred character and shift is a pixel offset from dragging; a
	 * positive shift moves toward later characters. Each character cell is half the wheel's height
	 * tall.
	 */
	public class MozzoSpinner extends View implements Animation.AnimationListener
	{
		public char value;
		public int index;

		public MozzoSpinner(Context context, int anIndex)
		{
			super(context);
			index = anIndex;
			// A start value only: setValue in the enclosing constructor overwrites it for every
			// wheel the start string covers.
			value = (char) index;

			setWillNotDraw(false);
		}

		/**
		 * shift is the drag offset in pixels; shiftAnimStart keeps the leftover offset at the
		 * moment stopScrolling begins easing it to zero.
		 */
		public float shift = 0 ,shiftAnimStart;
		/**
		 * Bounds of this wheel in the parent's coordinates, filled by onLayout and used by
		 * onScroll for hit-testing.
		 */
		public Rect rect = new Rect();

		public void stopScrolling()
		{
			final int height = getHeight();
			final int charHeight = height >> 1;
			int charDiff = 0;

			// round the scrolled distance to the nearest whole character
			if(shift > 0)
			{
				// Rounds half away from zero. With 50 px cells, a shift of 80 gives (80+25)/50 = 2
				// steps and leaves -20, while -30 gives (-30-25)/50, truncated to -1, and leaves
				// 20.
				charDiff = (int)((shift + charHeight * 0.5f) / charHeight);
			}
			else if(shift < 0)
			{
				charDiff = (int)((shift - charHeight * 0.5f) / charHeight);
			}

			value = (char)(value + charDiff);
			
			// At the clipShift limits, half a cell past an end rounds outward, so the stepped
			// value is clamped to the first and last character.
			final char firstValue = component.isNumeric ? '0' : 'a';
			
			if (value < firstValue)
			{
				value = firstValue;
			}
			else if (component.isNumeric)
			{
				if (value > '9')
				{
					value = '9';
				}
			}
			else
			{
				if (value > 'z')
				{
					value = 'z';
				}
			}

			
			// Removing whole cells from shift while value moves by the same steps keeps the drawn
			// characters in place until the animation runs.
			shift = shift - charDiff * charHeight;
			shiftAnimStart = shift;

			// animate the remaining offset back to zero
			Animation anim = new Animation() 
			{
				@Override
				protected void applyTransformation(float p_interpolatedTime, Transformation t)
			    {
			    	shift = shiftAnimStart * (1 - p_interpolatedTime);

			        postInvalidate();
			    }
			};

			// The offset falls to zero over 500 ms. This wheel is the listener, and its
			// onAnimationEnd stores the result.
			anim.setDuration(500);
			anim.setAnimationListener(this);
			startAnimation(anim);
			// Cleared so a later onTouchUp does not settle this wheel again unless onScroll marks
			// it.
			scrolling = false;
			postInvalidate();
		}

		public boolean scrolling = false;
		
		/**
		 * Lets the wheel travel at most half a cell past the first or last character. For numeric
		 * value '3' with 50 px cells, the range is (0-3)*50-25 = -175 to (9-3)*50+25 = 325.
		 */
		public void clipShift()
		{
			final int height = getHeight();
			final int charHeight = height >> 1;
			
			char refValue;
			int numDigit;
			
			if (component.isNumeric)
			{
				refValue = '0';
				numDigit = 10;
			}
			else
			{
				refValue = 'a';
				numDigit = 26;
			}
			
			if(shift < (refValue - value)*charHeight - charHeight * 0.5f)
			{
				shift = (refValue - value)*charHeight - charHeight * 0.5f;
			}
			else if(shift > ((numDigit - 1) - value + refValue)*charHeight + charHeight * 0.5f)
			{
				shift = ((numDigit - 1) - value + refValue)*charHeight + charHeight * 0.5f;
			}
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			Paint aPaint = new Paint();
			aPaint.setColor(0xFFFFFFFF);
			aPaint.setAntiAlias(true);
			aPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(0, 0, getWidth(), getHeight(), aPaint);

			char firstChar;
			
			if (component.isNumeric)
				firstChar = '0';
			else
				firstChar = 'a';
			
			final int height = getHeight();
			final int charHeight = height >> 1;
			// Top of the first character's cell, set so that value's cell sits centred. For
			// numeric '2' with 50 px cells, '0' starts at -75, '1' at -25 and '2' at 25, filling
			// 25 to 75 of a 100 px wheel.
			float posCharY = -(value - firstChar) * charHeight + (charHeight >> 1) - shift;

			char[] currentChar = new char[1];
			Rect bound = new Rect();
			
			// Draws cells downward until one starts below the bottom edge or the last character is
			// drawn.
			while (posCharY < height)
			{
				currentChar[0] = firstChar;
				
				aPaint.setTextSize(charHeight * 0.9f);
				aPaint.getTextBounds(currentChar, 0, 1, bound);
				aPaint.setColor(0xFF000000);
				// Subtraction binds before >>, so x is (width - glyph width) / 2. The baseline
				// puts the glyph's bounds roughly centred in the cell.
				canvas.drawText(currentChar, 0, 1, getWidth() - bound.width() >> 1, posCharY + charHeight - ((charHeight - bound.height()) >> 1), aPaint);

				posCharY += charHeight;
				
				firstChar++;
				
				if (component.isNumeric)
				{
					if(currentChar[0]=='9')
						break;
				}
				else
				{
					if(currentChar[0]=='z')
						break;
				}
			}

			// Goes from translucent black at the top to clear at mid-height, and MIRROR tiling
			// reverses it below. The two rects therefore darken both edges and leave the centre
			// cell clear.
			Shader aShader = new LinearGradient(0, 0, 0, height >> 1, 0xAA000000, 0x00000000, Shader.TileMode.MIRROR);

			Paint shadowPaint = new Paint();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setShader(aShader);

			canvas.drawRect(0, 0, getWidth(), height >> 1, shadowPaint);
			canvas.drawRect(0, height >> 1, getWidth(), height, shadowPaint);
		}

		@Override
		public void onAnimationEnd(Animation arg0)
		{
			// Stores all wheels' characters joined in order, not only this wheel's.
			MozzoSpinnerView.this.setValue(spinnerValue());
		}

		@Override
		public void onAnimationRepeat(Animation p_animation)
		{
		}

		@Override
		public void onAnimationStart(Animation p_animation)
		{
		}
		
	};
	
	public MozzoMagView magView;
	public MozzoPage page;
	/**
	 * Every wheel reads isNumeric from this object; the constructor points its spinnerView back at
	 * this view.
	 */
	public MozzoIAC_EditSpinner component;
	/**
	 * One wheel per digit, left to right; spinnerValue and onLayout rely on this order.
	 */
	public ArrayList<MozzoSpinner> spinners = new ArrayList<MozzoSpinnerView.MozzoSpinner>();
	
	public MozzoSpinnerView(Context context, MozzoPage p_page, MozzoIAC_EditSpinner p_component, MozzoMagView p_magView)
	{
		super(context);
		
		page = p_page;
		component = p_component;
		magView = p_magView;
		
		int i;
		
		for(i=0 ; i<component.numOfDigit ; i++)
		{
			MozzoSpinner aSpinner = new MozzoSpinner(context, i);
			spinners.add(aSpinner);
			this.addView(aSpinner);
		}
		
		component.spinnerView = this;
		
		// A stored value wins. An absent or empty one falls back to the default, and an empty
		// default becomes numOfDigit copies of the first character, e.g. "000" for three numeric
		// digits.
		String spinValue = MozzoTextKeyManager.instance.getValueForKey(component.key);
		
		if (spinValue == null || spinValue.length() == 0)
			spinValue = component.defaultValue;
		
		if (spinValue.length() == 0)
			for(i=0 ; i<component.numOfDigit ; i++)
				spinValue += component.isNumeric ? '0' : 'a';
		
		setValue(spinValue);
		
		// ViewGroups skip onDraw by default; clearing the flag lets the gradient frame be painted.
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		Shader aShader = new LinearGradient(0, 0, 0, getHeight(), 0xFF9999CC, 0xFF555588, Shader.TileMode.REPEAT);
		
		Paint aPaint = new Paint();
		aPaint.setAntiAlias(true);
		aPaint.setShader(aShader);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 4, 4, aPaint);
	}

	/**
	 * Joins each wheel's current character, left to right, one character per wheel.
	 */
	public String spinnerValue()
	{
		String aValue = "";
		
		int i;
		for(i=0 ; i<spinners.size() ; i++)
			aValue += spinners.get(i).value;
		
		return aValue;
	}
	
	/**
	 * Only the first min(length, wheel count) characters reach the wheels, but the whole string
	 * given is stored under component.key.
	 */
	public void setValue(String aValue)
	{
		int i;
		for(i=0 ; (i<aValue.length()) && (i<spinners.size()) ; i++)
		{
			spinners.get(i).value = aValue.charAt(i);
			spinners.get(i).postInvalidate();
		}
		
		MozzoTextKeyManager.instance.setValueForKey(component.key, aValue, component.sessionPermanent);
	}

	/**
	 * Unloads first, then shows the pictogram again, detaches from magView, stops routing events
	 * here and requests a new layout.
	 */
	@Override
	public void reverseEffect() {
		unload();
		
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}

	/**
	 * Scroll, swipe and both touch events are accepted; double tap and scale are refused.
	 */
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
	public boolean acceptSwipe()
	{
		return true;
	}

	@Override
	public boolean acceptScale()
	{
		return false;
	}

	@Override
	public boolean onSwipe(int p_direction, float p_startX, float p_startY, float p_velocityX, float p_velocityY)
	{
		return false;
	}

	@Override
	public boolean onDoubleTap(float p_posX, float p_posY)
	{
		return false;
	}

	/**
	 * Subtracts this view's on-screen position to get local coordinates. Only the first wheel
	 * whose rect holds the point moves; a point between wheels returns false.
	 */
	@Override
	public boolean onScroll(float p_distanceX, float p_distanceY, float p_areaX, float p_areaY)
	{
		int[] coords = new int[2];
		getLocationOnScreen(coords);
		
		final int areaX = (int)(p_areaX - coords[0]);
		final int areaY = (int)(p_areaY - coords[1]);
		
		boolean aReturn = false;
		
		for (MozzoSpinner aSpinner : spinners)
		{
			if(aSpinner.rect.contains(areaX, areaY))
			{
				// Marking the wheel as scrolling lets onTouchUp settle it later.
				aSpinner.shift += p_distanceY;
			
				aSpinner.scrolling = true;
				
				aSpinner.clipShift();
				aSpinner.postInvalidate();
				
				aReturn = true;
				break;
			}
		}
		
		return aReturn;
	}

	@Override
	public boolean onSingleTap(float p_posX, float p_posY)
	{
		return true;
	}

	@Override
	public boolean onScale(float p_posX, float p_posY, float p_factor)
	{
		return false;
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

	/**
	 * Settles each wheel still marked as scrolling, but reports the release itself as not handled.
	 */
	@Override
	public boolean onTouchUp()
	{
		for (MozzoSpinner aSpinner : spinners)
		{
			if (aSpinner.scrolling)
				aSpinner.stopScrolling();
		}
		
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

	/**
	 * Reports the end of the interaction when statistics are active and drops the back-reference
	 * set in the constructor.
	 */
	@Override
	public void unload()
	{
		if (MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		
		component.spinnerView = null;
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
	
	/**
	 * Places wheels only when the bounds change, inside a 4 px border. Each column is (width - 8)
	 * / numOfDigit wide, with a 2 px inset on each side. For 208 px and four digits, columns are
	 * 50 px and the wheels span 6 to 52, 56 to 102, and so on.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(changed)
		{
			final int height = (b-t) - 8;
			final int width = ((r-l) - 8) / component.numOfDigit;
			
			int posX = 4;

			for (MozzoSpinner aSpinner : spinners)
			{
				aSpinner.measure(MeasureSpec.makeMeasureSpec(width - 4, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				
				aSpinner.layout(posX + 2, 4, (posX + width) - 2, (4 + height));
				
				aSpinner.rect.set(posX + 2, 4, (posX + width) - 2, (4 + height));
				
				posX += width;
			}
		}
	}

	@Override
	public void layout()
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	}	
}
