/*
 * Shows an ad as a full-size background image with a close button in the top-right corner. After
 * inflation the background and close-button children are looked up by resource name. setFCAdObject
 * then picks the portrait or landscape file and decodes it, shrinking it to a density-based cap.
 * It also sends taps on the view to the listener with the current entry's click URL. The close
 * button gets its click handler only once displayCloseButton is called, and onLayout sizes and
 * places every child on each layout pass.
 */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;

public class FCAdView extends ViewGroup
{
	/**
	 * Static, so every constructor overwrites it with the application package name and all
	 * instances share the last value.
	 */
	public static String 				appPackage = "";
	public static int 					CLOSE_RES_ID = -1;
	
	private FCAdObject 					fcAdObject = null;	
	
	private FCAdViewListener			adViewListener = null;
	
	private WebView						webview = null;
	
	private ImageView					background_ImageView;
	
	private ImageView					closeButton = null;
	
	/**
	 * Kept so getBitmaptSizeMax can reach the window service.
	 */
	private Context 					context;
	
	/**
	 * Set only by the close button handler, and only when a listener is present; read through
	 * isCloseButtonPushed.
	 */
	private boolean						buttoncloseIsPushed = false;
	
	public FCAdView(Context context) 
	{
        super(context);
        
        appPackage = context.getApplicationContext().getPackageName();
        
        this.context = context;
    }
	
	public FCAdView(Context context, AttributeSet attrs) 
	{
        super(context, attrs);   
        
        appPackage = context.getApplicationContext().getPackageName();
        
        this.context = context;
    }
	
	public FCAdView(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);    
        
        appPackage = context.getApplicationContext().getPackageName();
        
        this.context = context;
    }
	
	/**
	 * Children exist only after inflation, so the lookups run here; a view built in code without
	 * inflating keeps both image fields null.
	 */
	protected void onFinishInflate() 
	{
        super.onFinishInflate();
    	
    	initView();
    }

	private void initView()
	{
		background_ImageView = (ImageView) this.findViewById(ResourcesManager.getResourseIdByName(this.getContext().getPackageName(), "id", "image_background")); 
				
		closeButton = (ImageView) this.findViewById(ResourcesManager.getResourseIdByName(this.getContext().getPackageName(), "id", "close_button"));
	}
	
	public void setFCAdObject(final FCAdObject fcAdObject)
	{
		this.fcAdObject = fcAdObject;			
		
		//Up & Click for banner
		if(fcAdObject.getType() == FCAdObject.FCAdType.BANNER)
		{		
			setImageBackground(this.fcAdObject.getData().getFilePortrait());
		}
		//Up for interstitial
		else if(fcAdObject.getType() == FCAdObject.FCAdType.INTERSTITIAL)
		{			
			// The view's context must be an Activity; any other context type throws
			// ClassCastException here.
			Activity activity = (Activity) getContext();
				
			// Example: in portrait with no portrait file, this test fails and the landscape file
			// is shown if present; in landscape, the portrait file is used only when there is no
			// landscape file.
			if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && this.fcAdObject.getData().getFilePortrait() != null)
			{				
				setImageBackground(this.fcAdObject.getData().getFilePortrait());
			}
			//Up landscape file if available
			else if (this.fcAdObject.getData().getFileLandscape() != null)
			{
				setImageBackground(this.fcAdObject.getData().getFileLandscape());
			}
			//Up if landscape case but portrait only available
			else if(this.fcAdObject.getData().getFilePortrait() != null)
			{
				setImageBackground(this.fcAdObject.getData().getFilePortrait());
			}
		}
		
		// Set on every call, replacing the previous listener; a tap does nothing until both a
		// current entry and an ad view listener exist.
		setOnClickListener(new OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{				
				if(v == FCAdView.this)
				{
					if(fcAdObject.getData().getCurrentEntrie() != null && adViewListener != null)
					{
						adViewListener.onFCAdClick(fcAdObject.getData().getCurrentEntrie().clickURL);
					}
				}
			}
		});
	}
		
	public void setFCAdViewListener(FCAdViewListener fcadViewListener)
	{
		adViewListener = fcadViewListener;
	}
	
	public FCAdObject getFCAdObject()
	{
		return fcAdObject;
	}
	
	/**
	 * Until this runs, the button keeps its inflated visibility and has no handler; its handler
	 * calls onFCAdEnd and marks the button pushed, but does neither when no listener is set.
	 */
	public void displayCloseButton()
	{
		if(closeButton != null)
		{
	        closeButton.setVisibility(VISIBLE);
	        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        
	        closeButton.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					if(adViewListener != null)
					{
						adViewListener.onFCAdEnd();
						buttoncloseIsPushed = true;
					}					
				}
			});
		}
		else
		{
			Log.e("FCAD Error", "Impossible to display close button => closeButton == null");
		}
	}
	
	public boolean isCloseButtonPushed()
	{
		return buttoncloseIsPushed;
	}
  
	/**
	 * Background and web view fill the whole view; the close button's side is one twelfth of the
	 * shorter dimension, e.g. 1080x1920 gives 90, placed from x = width-110 to width-20 and y = 20
	 * to 110.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r-l;        
		
		int height = b-t; 
		
		int closeButtonSize = 0;
		
		if(width > height)
		{
			closeButtonSize = height/12;
		}
		else
		{
			closeButtonSize = width/12;
		}
		
		if(background_ImageView != null)
		{
			background_ImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			background_ImageView.layout(0, 0, width, height);	
		}
		
		if(webview != null)
		{
			webview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			webview.layout(0, 0, width, height);
		}
				
		if(closeButton != null)
		{
			closeButton.measure(MeasureSpec.makeMeasureSpec(closeButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(closeButtonSize, MeasureSpec.EXACTLY));
			closeButton.layout(getWidth() - closeButtonSize - 20, 20, getWidth() - 20, closeButtonSize + 20);
		}
	} 
	
	/**
	 * Converts 1024 density-independent pixels to pixels, e.g. 2048 at density 2.0;
	 * setImageBackground uses it as the longest side allowed.
	 */
	public int getBitmaptSizeMax()
	{
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);    
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        
        return (int) (1024 * metrics.density);
	}
	
	/**
	 * A null file is ignored; background_ImageView must have been found at inflation, since the
	 * bitmap is set on it unconditionally.
	 */
	public void setImageBackground(File imageFile) 
	{	
		if(imageFile != null)
		{			
			BitmapFactory.Options  options = new BitmapFactory.Options();	
			Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		
			// Decoding with default options fills outWidth and outHeight with the full decoded
			// size.
			int width = options.outWidth;
			int height = options.outHeight;
			int sizemax = getBitmaptSizeMax();
			
			if(width > sizemax || height > sizemax) 
			{			
				boolean isPortrait = true;
				
				// A square image counts as portrait, so its width is computed and its height
				// becomes the cap.
				if(width > height)
				{
					isPortrait = false;
				}
				
				if(!isPortrait)
				{
					// Example: 4000x3000 with cap 2048 gives 3000*2048/4000 = 1536, so 2048x1536;
					// multiplying before dividing keeps the integer result exact.
					int scaledHeight = height * sizemax / width;
					
					myBitmap = Bitmap.createScaledBitmap(myBitmap, sizemax, scaledHeight, true);
				}
				else
				{
					int scaledWidth = width * sizemax / height;
					
					myBitmap = Bitmap.createScaledBitmap(myBitmap, scaledWidth, sizemax, true);
				}				
			}
			
			background_ImageView.setImageBitmap(myBitmap);
			background_ImageView.setVisibility(View.VISIBLE);	
		}
	}
}
