/*
 * A custom ViewGroup that measures and places its own children: a thin progress bar, a header
 * below it, and under the header either a WebView or a centered offline block made of a title, an
 * icon and two messages. The WebView callbacks drive the progress bar, copy each loaded page's
 * title into the header, and switch to the offline block when a load reports an error. showWebView
 * and hideWebView flip visibility, and the next measure and layout pass places whichever set is
 * visible. Share clicks go to a weakly held callback. initView runs from onFinishInflate and must
 * run before any other method, since all of them read the fields it fills.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class WebContentView extends ViewGroup
{
    private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;

    private ProgressBar progressBar;
    private View headerLayout;
    private View shareButton;
    private ImageView openMenuButton;
    private TextView viewTitleTextView;
    private WebView webView;
    private TextView offlineTitleTextView;
    private ImageView offlineIconImageView;
    private TextView offlineFirstMessageTextView;
    private TextView offlineSecondMessageTextView;

    public WebContentView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public WebContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WebContentView(Context context)
    {
        super(context);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        initView();
    }

    public void initView()
    {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        headerLayout = findViewById(R.id.content_screen_header_layout);

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(shareButtonClickListener);

        viewTitleTextView = (TextView) findViewById(R.id.title_text_view);

        webView = (WebView) findViewById(R.id.web_view);
        // Wide viewport together with overview mode makes pages that are laid out wider than the
        // view start zoomed out to fit its width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        
        /* Open menu button may be missing from the layout */
        openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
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

        offlineTitleTextView = (TextView) findViewById(R.id.offline_title_text_view);
        offlineIconImageView = (ImageView) findViewById(R.id.offline_icon_image_view);
        offlineFirstMessageTextView = (TextView) findViewById(R.id.offline_first_message_text_view);
        offlineSecondMessageTextView= (TextView) findViewById(R.id.offline_second_message_text_view);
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
            if (shareButtonCallbackWeakReference.get() != null)
            {
                shareButtonCallbackWeakReference.get().onShareButtonPressed();
            }
        }
    };

    public void loadUrlInWebView(String url)
    {
      webView.loadUrl(url);
    }

    /**
     * WebView reports progress from 0 to 100, which fits a progress bar left at its default
     * maximum of 100.
     */
    private WebChromeClient webChromeClient = new WebChromeClient()
    {
        public void onProgressChanged(WebView view, int newProgress)
        {
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    };

    private WebViewClient webViewClient = new WebViewClient()
    {
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The bar is shown at the start of each load and hidden when the load finishes;
            // onLayout moves the header up to the top whenever the bar is not visible.
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(View.GONE);
            
            // The loaded page's title replaces any title set earlier through setViewTitle.
            setViewTitle(view.getTitle());
            
            super.onPageFinished(view, url);
        }
        
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) 
        {
          // An error switches to the offline block; loading again does not bring the web view
          // back, so showWebView has to be called for that.
          hideWebView();
        }
    };

    /**
     * Changing visibility to or from GONE requests a new layout, so onMeasure and onLayout run
     * again and take the branch for whichever set is now visible.
     */
    public void showWebView()
    {
      webView.setVisibility(View.VISIBLE);
      
      offlineTitleTextView.setVisibility(View.GONE);
      offlineIconImageView.setVisibility(View.GONE);
      offlineFirstMessageTextView.setVisibility(View.GONE);
      offlineSecondMessageTextView.setVisibility(View.GONE);
    }
    
    public void hideWebView()
    {
      webView.setVisibility(View.GONE);
      
      offlineTitleTextView.setVisibility(View.VISIBLE);
      offlineIconImageView.setVisibility(View.VISIBLE);
      offlineFirstMessageTextView.setVisibility(View.VISIBLE);
      offlineSecondMessageTextView.setVisibility(View.VISIBLE);
    }

        
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The sizes are read from the specs whatever their mode.
        final int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // The bar spans the full width and is exactly 3 dp tall.
        progressBar.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));
        
        // The header's height is left unconstrained so that it reports its own content height,
        // which the web view's height is then computed from.
        headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        
        if (webView.getVisibility() == View.VISIBLE)
        {
          // The web view gets the height left below the header, e.g. 1920 - 150 = 1770 px.
          webView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(screenViewHeight - headerLayout.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        
        int offlineIconImageViewWidth;
        int offlineIconImageViewHeight;
        float offlineIconImageSideRatio;
                
        // The title is measured without limits so that it takes its natural width, which onLayout
        // uses to center it.
        offlineTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        
        // On tablets the icon width is a fraction of the width in portrait and of the height in
        // landscape, e.g. 1200 * 0.381966 = 458 px in portrait.
        if (MainActivity.DEVICE_IS_A_TABLET)
        {
          if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
          {
            /* 38.2% of the screen */
            offlineIconImageViewWidth = (int) (screenViewWidth*0.381966011231047);
          }
          else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
          {
            /* 38.2% of the screen */
            offlineIconImageViewWidth = (int) (screenViewHeight*0.381966011231047);
          }
          else
          {
            // When the orientation is neither portrait nor landscape, the icon gets a width of 0,
            // and therefore a height of 0 as well.
            offlineIconImageViewWidth = 0;
          }
        }
        else
        {
          // On phones, e.g. 1080 / 1.6180339887 = 667.48, which truncates to 667 px.
          offlineIconImageViewWidth = (int)(screenViewWidth/1.6180339887);
        }

        // The height keeps the drawable's aspect ratio, so the ImageView must already hold a
        // drawable. E.g. a 400x200 drawable gives a ratio of 2.0, and a width of 667 gives a
        // height of 333.
        offlineIconImageSideRatio = (float)offlineIconImageView.getDrawable().getIntrinsicWidth()/offlineIconImageView.getDrawable().getIntrinsicHeight();
        offlineIconImageViewHeight = (int)(offlineIconImageViewWidth/offlineIconImageSideRatio);
        
        offlineIconImageView.measure(MeasureSpec.makeMeasureSpec(offlineIconImageViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(offlineIconImageViewHeight, MeasureSpec.EXACTLY));
        
        // Each message is exactly 80% of the width, and onLayout puts it at 10% from the left,
        // which leaves equal margins. The multiplication happens first, e.g. 1080 * 8 / 10 = 864.
        offlineFirstMessageTextView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth*8/10, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        
        offlineSecondMessageTextView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth*8/10, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
        
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Width and height come from the bounds, so the positions below are relative to this view.
        final int screenViewWidth = right - left;
        final int screenViewHeight = bottom - top;
        
        progressBar.layout(0,
                0,
                progressBar.getMeasuredWidth(),
                progressBar.getMeasuredHeight());
        
        int headerLayoutTop = 0;
        
        // The header sits right under the bar only while the bar is visible; otherwise it starts
        // at 0.
        if (progressBar.getVisibility() == View.VISIBLE)
        {
          headerLayoutTop = progressBar.getBottom();
        }
      
        headerLayout.layout(0, 
                headerLayoutTop,
                right,
                headerLayoutTop + headerLayout.getMeasuredHeight()); 
        
        placeViewTitleTextView(left, screenViewWidth);
      
        // A TextView runs a marquee only while it is selected or focused, so selecting it lets a
        // long title scroll if marquee ellipsizing is set.
        viewTitleTextView.setSelected(true);
        
        if (webView.getVisibility() == View.VISIBLE)
        {
          webView.layout(left,
            headerLayout.getBottom(),
            right,
            bottom);
        }
        else
        {
          /* top of each offline view */
          int offlineTitleTextViewTop;
          int offlineIconImageViewTop;
          int offlineFirstMessageTextViewTop;
          int offlineSecondMessageTextViewTop;
          /* space in between the offline views */
          int spaceBetweenOfflineViews;
          int totalHeightOfOfflineViews;
          
          // A 20 dp unit that sets the spacing of the offline block.
          spaceBetweenOfflineViews = Utils.convertDpIntoItsEquivalentPx(getContext(), 20);
          
          // The five gap units are two between the title and the icon, two between the icon and
          // the first message, and one between the two messages.
          totalHeightOfOfflineViews = offlineTitleTextView.getMeasuredHeight() + 
                                      offlineIconImageView.getMeasuredHeight() +
                                      offlineFirstMessageTextView.getMeasuredHeight() +
                                      offlineSecondMessageTextView.getMeasuredHeight() +
                                      spaceBetweenOfflineViews*5;
                  
          // Centers the block vertically in the space below the header, e.g. 150 + (1920 - 150 -
          // 900) / 2 = 585. If the block is taller than that space, the offset is negative and the
          // title starts above the header's bottom.
          offlineTitleTextViewTop = headerLayout.getBottom() + (screenViewHeight-headerLayout.getBottom()-totalHeightOfOfflineViews)/2;
          
          // Centered horizontally at (width - measured width) / 2, e.g. (1080 - 400) / 2 = 340.
          offlineTitleTextView.layout((screenViewWidth - offlineTitleTextView.getMeasuredWidth())/2,
            offlineTitleTextViewTop,
            (screenViewWidth - offlineTitleTextView.getMeasuredWidth())/2 + offlineTitleTextView.getMeasuredWidth(), 
            offlineTitleTextViewTop + offlineTitleTextView.getMeasuredHeight());

          offlineIconImageViewTop = offlineTitleTextView.getBottom() + spaceBetweenOfflineViews*2;
          
          offlineIconImageView.layout((screenViewWidth - offlineIconImageView.getMeasuredWidth())/2,
            offlineIconImageViewTop,
            (screenViewWidth - offlineIconImageView.getMeasuredWidth())/2 + offlineIconImageView.getMeasuredWidth(), 
            offlineIconImageViewTop + offlineIconImageView.getMeasuredHeight());

          offlineFirstMessageTextViewTop = offlineIconImageView.getBottom() + spaceBetweenOfflineViews*2;
          
          // Both messages start at 10% of the width, e.g. 108 px for a 1080 px view.
          offlineFirstMessageTextView.layout(screenViewWidth*1/10,
            offlineFirstMessageTextViewTop,
            screenViewWidth*1/10 + offlineFirstMessageTextView.getMeasuredWidth(), 
            offlineFirstMessageTextViewTop + offlineFirstMessageTextView.getMeasuredHeight());
          
          offlineSecondMessageTextViewTop = offlineFirstMessageTextView.getBottom() + spaceBetweenOfflineViews;
          
          offlineSecondMessageTextView.layout(screenViewWidth*1/10,
            offlineSecondMessageTextViewTop,
            screenViewWidth*1/10 + offlineSecondMessageTextView.getMeasuredWidth(), 
            offlineSecondMessageTextViewTop + offlineSecondMessageTextView.getMeasuredHeight());
        }
    }
    
    /**
     * Changes only the left and right edges of the title and keeps its current top and bottom. By
     * default the title spans from half a share-button width past the menu button to half a
     * share-button width before the share button. When the title is narrower than the gap, it is
     * centered on the whole view width instead. E.g. width 1080, menu right 120, share left 960,
     * title 500: the gap is 840 > 500, so the title goes from 290 to 790.
     */
    private void placeViewTitleTextView(int left, int screenViewWidth)
    {
      int titleTextViewLeft;
      int titleTextViewTop;
      int titleTextViewRight;
      int titleTextViewBottom;
      int availableSpaceForViewTitle;
      
      if (openMenuButton != null)
      {
        titleTextViewLeft = openMenuButton.getRight() + left + shareButton.getMeasuredWidth()/2;
        availableSpaceForViewTitle = shareButton.getLeft() - openMenuButton.getRight();
      }
      else
      {
        // Assumes the missing open menu button has the same size as the share button
        titleTextViewLeft = left + 3*shareButton.getMeasuredWidth()/2;
        // Without a menu button, the gap is taken as the distance from the share button's left
        // edge to the right edge of the view.
        availableSpaceForViewTitle = screenViewWidth - shareButton.getLeft();
      }
    
      titleTextViewRight = shareButton.getLeft() - shareButton.getMeasuredWidth()/2;
      
      // Only a title strictly narrower than the gap is centered; an equal or wider title keeps the
      // edges computed above.
      if (availableSpaceForViewTitle > viewTitleTextView.getMeasuredWidth())
      {
        titleTextViewLeft = (screenViewWidth - viewTitleTextView.getMeasuredWidth())/2;
        titleTextViewRight = titleTextViewLeft + viewTitleTextView.getMeasuredWidth();
      }

      titleTextViewTop = viewTitleTextView.getTop();
      titleTextViewBottom = viewTitleTextView.getBottom();
      viewTitleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);
    }
}
