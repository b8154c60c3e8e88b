/*
 * A header view whose two toggle buttons switch a ViewAnimator between a store subscription panel
 * (child 0) and an editor subscription panel (child 1), keeping the matching button selected and
 * the other unselected. Button clicks also send a statistics tag, while the public show methods
 * switch panels without one. Share clicks are forwarded to a weakly held callback, and an optional
 * menu button opens or closes the sliding menu taken from MainFragment. initView fills every
 * field, so it must run, as it does from onFinishInflate, before any setter or show method is
 * used.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class SubscriptionView extends LinearLayout
{
    /**
     * Held weakly so that this view does not keep the callback object alive; it is set by
     * setShareButtonCallback and read on every share click.
     */
    private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;

    private ViewAnimator viewAnimator;

    private TextView viewTitleTextView;
    TextView createAccountTitleTextView;
    
    private Button storeSubscriptionButton;
    private Button editorSubscriptionButton;
    private LinearLayout subscriptionButtonsLayout;
    
    public StoreSubscriptionView storeSubscriptionView;
    public EditorSubscriptionView editorSubscriptionView;


    public SubscriptionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SubscriptionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SubscriptionView(Context context)
    {
        super(context);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        // Child views can only be found once inflation is done, so lookups happen here rather than
        // in the constructors.
        initView();
    }

    public void initView()
    {
        viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
                
        subscriptionButtonsLayout = (LinearLayout) findViewById(R.id.subscription_buttons_layout);
        storeSubscriptionButton = (Button) findViewById(R.id.store_subscription_button);
        // The store button starts selected to match child 0, which a ViewAnimator shows by
        // default.
        storeSubscriptionButton.setSelected(true);
        storeSubscriptionButton.setOnClickListener(onButtonClickListener);

        editorSubscriptionButton = (Button) findViewById(R.id.editor_subscription_button);
        editorSubscriptionButton.setOnClickListener(onButtonClickListener);

        viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
        
        storeSubscriptionView = (StoreSubscriptionView) findViewById(R.id.store_subscription_layout);
        editorSubscriptionView = (EditorSubscriptionView) findViewById(R.id.editor_subscription_layout);
        
        /* Open menu button may be missing from the layout */
        ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
        if (openMenuButton != null)
        {
          openMenuButton.setOnClickListener(new OnClickListener()
          {
              public void onClick(View whichOne)
              {
                  SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
                  if (slidingMenu.isMenuShowing())
                  {
                      slidingMenu.showContent();
                  }
                  else
                  {
                      slidingMenu.showMenu();
                  }
              }
         });
        }

        // Unlike the menu button, the share button is not null-checked, so the inflated layout
        // must contain a share_button view.
        View shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(shareButtonClickListener);
    }

    public void setViewTitle(String title)
    {
        viewTitleTextView.setText(title);
    }

    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback)
    {
        shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
    }

    View.OnClickListener shareButtonClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            // Once the callback has been garbage collected, get() returns null and the click does
            // nothing.
            if (shareButtonCallbackWeakReference.get() != null)
            {
                shareButtonCallbackWeakReference.get().onShareButtonPressed();
            }
        }
    };
    
    View.OnClickListener onButtonClickListener = new OnClickListener()
    {
      
      @Override
      public void onClick(View v)
      {
        // The two buttons are told apart by comparing their tag text with the localized resource
        // strings; a tag that matches neither string changes nothing.
        if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.subscribe_to_digital)))
        {
          storeSubscriptionButton.setSelected(true);
          editorSubscriptionButton.setSelected(false);
          viewAnimator.setDisplayedChild(0);
          
          // The same tag is sent to both the FLURRY and the XITI statistic types.
          StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_STORE").withXitiType(StatisticConstants.XitiType.action), StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }
        else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.already_subscribed_to_mag)))
        {
          editorSubscriptionButton.setSelected(true);
          storeSubscriptionButton.setSelected(false);
          viewAnimator.setDisplayedChild(1);
          
          StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_EDITOR").withXitiType(StatisticConstants.XitiType.action), StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }
      }
    };
    
    /**
     * Same panel and selection state as a store button click, but no statistics tag is sent.
     */
    public void showGooglePlaySubscriptionSection()
    {
      viewAnimator.setDisplayedChild(0);
      storeSubscriptionButton.setSelected(true);
      editorSubscriptionButton.setSelected(false);
    }
    
    public void showEditorSubscriptionSection()
    {
      viewAnimator.setDisplayedChild(1);
      editorSubscriptionButton.setSelected(true);
      storeSubscriptionButton.setSelected(false);
    }
    
    /**
     * Reveals the row that holds the two switching buttons; nothing in this class hides it again.
     */
    public void showSwitchingSectionsButton()
    {
      subscriptionButtonsLayout.setVisibility(View.VISIBLE);
    }
}
