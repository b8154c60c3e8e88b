package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that darkens while pressed.
 */
public class FCTintableImage extends ImageView
{
	private boolean mIsSelected = false;

	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param attrs The attributes set
	 * @param defStyle The view style
	 */
	public FCTintableImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param attrs The attributes set
	 */
	public FCTintableImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FCTintableImage(Context context)
	{
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The flag keeps the tint from being applied again on a repeated down event.
		if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsSelected)
		{
			setColorFilter(0x55000000); // Half transparent black
			mIsSelected = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			if (mIsSelected)
			{
				// A fully transparent filter leaves the image unchanged.
				setColorFilter(0x00000000); // Restore color
				mIsSelected = false;
			}
		}

		// Touch events always reach the base class, so click handling still runs.
		return super.onTouchEvent(event);
	}

}
