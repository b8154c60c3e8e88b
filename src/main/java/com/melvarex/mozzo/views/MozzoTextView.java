/*
 * Hosts a multi-line EditText bound to the string stored under component.key. The constructor
 * reads that string, writing the default back when nothing is stored; after that, each edit is
 * stored again and reported to the component's group. The inner field draws its own rounded frame,
 * and Tab or the keyboard's Next action moves focus through the group's editable fields. onLayout
 * stretches the field over the whole view and scales the font by the view's height against the
 * zone's mask height.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.mozzo.IAC.MozzoIAC_EditCheckable;
import com.melvarex.mozzo.IAC.MozzoIAC_EditText;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

public class MozzoTextView extends ViewGroup implements MozzoIACView
{
    public MozzoPage page;
    public MozzoMagView magView;
    public MozzoIAC_EditText component;
    public EditText textView;
    /**
     * Shared by the inner field's onDraw for fill and border; style and colour are reset on each
     * draw.
     */
    Paint paint = new Paint();
    
    /**
     * When true, the frame border is drawn red instead of dark grey.
     */
    public boolean isSelected = false;
    
    public MozzoTextView(Context context, MozzoPage p_page, MozzoIAC_EditText p_component, MozzoMagView p_magView)
    {
		super(context);
		
		page = p_page;
		component = p_component;
		magView = p_magView;
		
		textView = new EditText(context)
		{
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// tab / shift+tab move focus through the group's editable fields
				if(keyCode == KeyEvent.KEYCODE_TAB)
				{
					if(event.isShiftPressed())
					{
						if(component.group != null)
						{
							if(component.group.hasPreviousEditable(component))
							{
								MozzoIAC_EditCheckable aComp = component.group.getPreviousEditable(component);
								
								if(aComp != null)
									((MozzoIAC_EditText)aComp).textView.textView.requestFocus();
							}
						}
					}
					else
					{
						if(component.group != null)
						{
							if(component.group.hasNextEditable(component))
							{
								MozzoIAC_EditCheckable aComp = component.group.getNextEditable(component);
								
								if(aComp != null)
									((MozzoIAC_EditText)aComp).textView.requestFocus();
							}	
						}
					}
					
					// Tab is consumed even with no group or no neighbouring field, so it never
					// reaches the default handler.
					return true;
				}
				else
				{
					return super.onKeyDown(keyCode, event);
				}
			}

			@Override
			protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
			{
				if(focused)
				{
					// Puts the caret after the last character whenever the field gains focus.
					setSelection(getText().length());
				}
				
				super.onFocusChanged(focused, direction, previouslyFocusedRect);
			}

			@Override
			public void onDraw(Canvas canvas)
			{
				// The frame is offset by the scroll position so it stays over the visible area
				// while text scrolls.
				int startY = getScrollY();
				
				if(component.editable)
				{
					paint.setColor(0xFFFFFFFF);
				}
				else
				{
					paint.setColor(0xFFCCCCCC);
				}
				
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				
				// The corner radius is 16 px, or 8 px for fields under 32 px tall. The frame is
				// filled white when editable or grey otherwise, then stroked, before the text is
				// drawn on top.
				int r = 16;
				
				if(getHeight() < 32)
					r = 8;
				
				canvas.drawRoundRect(new RectF(0, startY, getWidth(), startY + getHeight()), r, r, paint);

				if(isSelected)
				{
					paint.setColor(0xFFFF0000);
				}
				else
				{
					paint.setColor(0xFF444444);
				}
				
				paint.setStyle(Paint.Style.STROKE);
				
				canvas.drawRoundRect(new RectF(0, startY, getWidth(), startY + getHeight()), r, r, paint);
				super.onDraw(canvas);
			}
		};
		
		textView.setPadding(16, 6, 16, 6);
		textView.setGravity(Gravity.TOP);
		
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView aTextView, int actionId, KeyEvent event)
			{
				boolean retValue = false;
				
				// Done hides the soft keyboard. Next focuses the group's next editable field, or
				// hides the keyboard when there is none. Other actions return false.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					
					retValue = true;
				}
				else if(actionId == EditorInfo.IME_ACTION_NEXT)
				{
					MozzoIAC_EditCheckable aComp = component.group.getNextEditable(component);
					
					if(aComp != null)
					{
						((MozzoIAC_EditText)aComp).textView.requestFocus();
						retValue = true;
					}
					else
					{
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
						
						retValue = true;
					}
				}
				
				return retValue;
			}
		});
		
		textView.setSingleLine(false);

		textView.setTextColor(component.fontColor);
		
		// Next is offered only when the group has a further editable field; with no group, or at
		// the last field, the action is Done.
		if(component.group != null)
		{
			if(component.group.hasNextEditable(component))
			{
				textView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}
			else
			{
				textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
		}
		else
		{
			textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// redraw the custom frame whenever the edit field's state changes
		StateListDrawable drawable = new StateListDrawable()
		{
			@Override
			protected synchronized boolean onStateChange(int[] p_stateSet)
			{
				// postInvalidate resolves to the enclosing MozzoTextView, since Drawable has no
				// such method. Returning false reports that the drawable itself did not change.
				postInvalidate();
				return false;
			}
		};
		
		textView.setBackgroundDrawable(drawable);
		
		String value = MozzoTextKeyManager.instance.getValueForKey(component.key);
		
		// An absent or empty stored value is replaced by the default, which is written back and
		// announced to the group.
		if(value == null || value.length() == 0)
		{
			value = component.defaultValue;
			MozzoTextKeyManager.instance.setValueForKey(component.key, value, component.sessionPermanent);		
			
	    	if(this.component.group != null)
	    		this.component.group.onChanged(this.magView);
		}
		
		textView.setText(value);
		
		// A non-editable field takes neither focus nor input.
		textView.setFocusable(component.editable);
		textView.setEnabled(component.editable);
		
		addView(textView);
		
		// Added after setText, so loading the start value triggers no store.
		textView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				MozzoTextKeyManager.instance.setValueForKey(component.key, s.toString(), component.sessionPermanent);
				
				if(component.group != null)
					component.group.onChanged(magView);
			}
		});
		
		// Back-reference that other fields' focus moves go through; unload clears it.
		component.textView = this;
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

	@Override
	public void unload()
	{
		if (MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		
		component.textView = null;
	}

	/**
	 * Scroll, double tap and single tap are accepted and consumed. Swipe is accepted unless events
	 * are disabled, but never consumed. Scale is refused, and touch up is accepted yet not
	 * consumed.
	 */
	@Override
	public boolean acceptScroll()
	{
		return true;
	}

	@Override
	public boolean acceptDoubleTap()
	{
		return true;
	}

	@Override
	public boolean acceptSwipe()
	{
		return !component.eventsDisabled;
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
		return true;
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
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Measures and places the field over the whole view on every pass, whether or not bounds
		// changed.
		int widthSpec = MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.EXACTLY);
		
		textView.measure(widthSpec, heightSpec);
		textView.layout(0, 0, this.getWidth(), this.getHeight());

		// scale the font with the rendered height of the zone
		float factor = (float) this.getHeight() / (float) component.zone.maskHeight; 
		
		// For example, a 60 px tall view over a zone with maskHeight 30 gives factor 2, so
		// fontSize 12 becomes 24 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, component.fontSize * factor);
	}

	@Override
	public void setEffectInterpolation(float p_interpolation)
	{
		
	}

	/**
	 * Unloads first, then shows the pictogram again, detaches from magView and stops routing
	 * events here.
	 */
	@Override
	public void reverseEffect()
	{
		unload();
		
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
}
