/*
 * Shows a centred purchase popup whose background is a blurred snapshot of a parent view.
 * showBuyIssuePopup stores the parent, inflates the popup layout and starts an AsyncTask. On the
 * UI thread the task first grabs the parent's drawing cache; it then copies and blurs that image
 * in the background and passes the result to bitmapBlurCallback. That callback sets the blurred
 * image as the background, labels the button with the price and creates and shows the PopupWindow.
 * Button clicks and dismissals are forwarded to a BuyIssuePopupCallback that is held only through
 * a weak reference.
 */
package com.melvarex.widget.readerMenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopupHandler
{

	// The buy issue popup view
	private LinearLayout buyIssuePopupView;

	// The buy issue popup window
	private PopupWindow popupWindow;

	// The parent view
	private View parentView;

	// The buy issue button
	private TextView buyIssueButton;

	// The buy issue button click listener
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The listener reads the weak reference field directly, so setBuyIssuePopupCallback
			// must have been called before the button can be clicked; get() may still return null
			// once the callback has been collected.
			if (buyIssuePopupCallbackWeakReference.get() != null)
			{
				buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
			}
		}
	};

	// The popup window dismiss listener
	private PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener()
	{
		@Override
		public void onDismiss()
		{
			// The same rule applies as for clicks: the weak reference must be set before the popup
			// is dismissed.
			if (buyIssuePopupCallbackWeakReference.get() != null)
			{
				buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
			}
		}
	};

	// The blurred bitmap callback
	private BitmapBlurCallback bitmapBlurCallback = new BitmapBlurCallback()
	{
		@SuppressLint("NewApi")
		public void onBlurredBitmapReady(Bitmap blurredBitmap)
		{
			// setBackground only exists from API 16, so older devices fall back to the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
			{
				buyIssuePopupView.setBackground(new BitmapDrawable(parentView.getResources(), blurredBitmap));
			}
			else
			{
				buyIssuePopupView.setBackgroundDrawable(new BitmapDrawable(parentView.getResources(), blurredBitmap));
			}

			if (buyIssuePopupView != null)
			{
				buyIssueButton = (TextView) buyIssuePopupView.findViewById(R.id.buy_issue_button);
				// With a price the label is the buy string, a space, then the price: if the string
				// read "Buy" and issuePrice were "2.99", the label would be "Buy 2.99". A null
				// price leaves the buy string alone.
				String priceString = parentView.getContext().getString(R.string.buy);
				if (issuePrice != null)
				{
					priceString = String.format("%s %s", priceString, issuePrice);
				}
				buyIssueButton.setText(priceString);

				buyIssueButton.setOnClickListener(onClickListener);

				// Create popup window and display it
				popupWindow = new PopupWindow(buyIssuePopupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				        true);
				// A non-null background lets the window handle touches outside its bounds, so with
				// setOutsideTouchable a touch outside dismisses it.
				popupWindow.setBackgroundDrawable(new ColorDrawable());
				popupWindow.setOutsideTouchable(true);

				popupWindow.setAnimationStyle(R.style.BlurDialogAnimation);

				popupWindow.setOnDismissListener(onDismissListener);

				// Gravity.CENTER with zero offsets centres the popup in the window that parentView
				// belongs to.
				popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
			}
		}
	};

	/**
	 * A weak reference keeps this handler from holding the callback owner alive.
	 */
	private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;

	/**
	 * The price is read only when the blurred bitmap is ready, so setIssuePrice takes effect if it
	 * is called before the blur finishes.
	 */
	private String issuePrice;

	public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback)
	{
		this.buyIssuePopupCallbackWeakReference = new WeakReference<BuyIssuePopupCallback>(buyIssuePopupCallback);
	}

	public void setIssuePrice(String issuePrice)
	{
		this.issuePrice = issuePrice;
	}

	public void showBuyIssuePopup(View parentView)
	{
		this.parentView = parentView;

		// Inflate the buy issue layout popup
		LayoutInflater layoutInflater = (LayoutInflater) parentView.getContext().getSystemService(
		        android.content.Context.LAYOUT_INFLATER_SERVICE);
		buyIssuePopupView = (LinearLayout) layoutInflater.inflate(R.layout.buy_issue_popup_layout, null);

		blurBackgroundAsynchronously(parentView, bitmapBlurCallback);

	}

	/**
	 * popupWindow is created only in the blur callback, so this returns false until the first blur
	 * has completed.
	 */
	public boolean isPopupShowing()
	{
		return popupWindow != null && popupWindow.isShowing();
	}

	/**
	 * Requires that the blur callback has already created popupWindow.
	 */
	public void hidePopup()
	{
		popupWindow.dismiss();
	}

	private interface BitmapBlurCallback
	{
		public void onBlurredBitmapReady(Bitmap blurredBitmap);
	}

	public interface BuyIssuePopupCallback
	{
		public void onDialogDismissed();

		public void onBuyIssueButtonClicked();
	}

	// Asynchronous task to blur the view background
	private void blurBackgroundAsynchronously(final View view, final BitmapBlurCallback bitmapBlurCallback)
	{
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
		{
			private Bitmap bkg;
			private float radius = 20;

			@Override
			protected void onPreExecute()
			{
				// The drawing cache is read in onPreExecute because views are touched on the UI
				// thread; doInBackground then works only with the bitmap.
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();
				bkg = view.getDrawingCache();
			}

			@Override
			protected Bitmap doInBackground(Void... params)
			{
				Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
				        Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(overlay);

				// Translating by the view's negative left and top shifts the cache image by the
				// view's position inside its own parent before it is drawn into the overlay.
				canvas.translate(-view.getLeft(), -view.getTop());
				canvas.drawBitmap(bkg, 0, 0, null);

				return FastBlur.doBlur(overlay, (int) radius, true);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if (bitmapBlurCallback != null)
				{
					// The parent view's context is cast to Activity, so it must be one; the popup
					// is skipped while that activity is finishing.
					if (!((Activity) parentView.getContext()).isFinishing())
					{
						bitmapBlurCallback.onBlurredBitmapReady(bitmap);
					}
				}
			}
		};
		task.execute();
	}
}
