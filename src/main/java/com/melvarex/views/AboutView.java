/*
 * Lays out an about screen: once inflated it looks up its child views and wires a menu toggle and
 * a share button. On each layout pass, after the normal linear layout has run, it moves the logo
 * block and the separator. A share tap is passed to a callback that is held only weakly and is set
 * through setShareButtonCallback. hideDeveloperIdentityInformation hides the brand logo and the
 * description. initView must run before any layout, because onLayout reads the views it finds.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class AboutView extends LinearLayout{
	
	public AboutView(Context context) {
		super(context);
	}
	
	public AboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AboutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private ImageView openMenuButton;
	private View shareButton;
	
	private RelativeLayout aboutTopView;
	private LinearLayout logoLinearLayout;
	
	private ImageView separatorImageView;
	
	private TextView proposedByTextView;
	
	private View brandLogoView;
	private View brandDescriptionView;
	
	/**
	 * Held weakly, so this view does not keep the callback's owner alive; once the callback is
	 * collected, share taps do nothing.
	 */
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	public void initView() {
		openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
		// In landscape the menu button is removed, and the check below then leaves it without a
		// click listener.
		if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			openMenuButton.setVisibility(View.GONE);
		}
		if(openMenuButton != null && openMenuButton.getVisibility() != View.GONE){
			openMenuButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Toggles the shared sliding menu: closes it when it is showing and opens it
					// otherwise.
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if(slidingMenu.isMenuShowing()){
						slidingMenu.showContent();
					}
					else{
						slidingMenu.showMenu();
					}
				}
			});
		}
		
		shareButton = findViewById(R.id.share_button_about);
		shareButton.setOnClickListener(shareButtonClickListener);
		
		aboutTopView = (RelativeLayout) findViewById(R.id.about_top_view);
		logoLinearLayout = (LinearLayout) findViewById(R.id.logo_linear_layout);
		proposedByTextView = (TextView) findViewById(R.id.proposed_by_text_view);
		separatorImageView = (ImageView) findViewById(R.id.separator_image_view);
		
		brandLogoView = findViewById(R.id.brand_logo_image_view);
		brandDescriptionView = findViewById(R.id.brand_description_text_view);
	}
	
	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}
	
	OnClickListener shareButtonClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			if(shareButtonCallbackWeakReference.get() != null){
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};
	
	
	
	public void hideDeveloperIdentityInformation(){
		brandLogoView.setVisibility(View.GONE);
		brandDescriptionView.setVisibility(View.GONE);
	}
	
	/**
	 * Centres the logo block vertically in the top area, then shifts it down by the share button's
	 * bottom. Example: a 400 px top area, a 200 px logo and a share bottom of 60 px give
	 * (400-200)/2+60 = 160. A 300 px logo in a 200 px area gives -50+60 = 10, which is above 60,
	 * so the logo is pushed to 60 px plus 10 dp.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int topOfLogoLinearLayout = (aboutTopView.getMeasuredHeight() - logoLinearLayout.getMeasuredHeight())/2;
		topOfLogoLinearLayout += shareButton.getBottom();
		if(topOfLogoLinearLayout < shareButton.getBottom()){
			topOfLogoLinearLayout = shareButton.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
		}
		int bottomOfLogoLinearLayout = topOfLogoLinearLayout + logoLinearLayout.getMeasuredHeight();
		logoLinearLayout.layout(logoLinearLayout.getLeft(),topOfLogoLinearLayout,logoLinearLayout.getRight(), bottomOfLogoLinearLayout);
		
		// Stretches the separator across the same horizontal span as the proposed-by text and
		// keeps its own top and bottom.
		separatorImageView.layout(proposedByTextView.getLeft(), separatorImageView.getTop(), proposedByTextView.getRight(), separatorImageView.getBottom());
	}
}
