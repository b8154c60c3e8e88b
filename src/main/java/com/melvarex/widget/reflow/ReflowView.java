/*
 * Shows a set of reflowed articles as a swipeable pager of WebViews next to or under a collapsible
 * article list, with a top bar holding close, zoom-in, zoom-out and list-toggle buttons. Child
 * views come from the inflated layout and are wired in onFinishInflate. fillListViewWithAdapters
 * then gives one shared article list to both the list adapter and the pager adapter, so list row i
 * and pager page i always describe the same article. onMeasure and onLayout place the children by
 * hand: the bar across the top, bar buttons running right to left from the close button, the pager
 * right-aligned below the bar and the list at the left. User actions such as button taps, row
 * taps, page swipes and the gallery link are not handled here; they are passed to a
 * ReflowViewCallback that is held weakly.
 */
package com.melvarex.widget.reflow;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReflowView extends ViewGroup {

  /**
   * initView attaches these tags to the three bar buttons, and the shared click listener tells the
   * buttons apart by comparing these strings.
   */
  private static final String CLOSE_BUTTON_TAG = "close";
  private static final String ZOOM_IN_BUTTON_TAG = "zoom_in";
  private static final String ZOOM_OUT_BUTTON_TAG = "zoom_out";
  /**
   * Held weakly, so this view does not keep its owner alive. Every listener checks get() for null
   * and drops the event once the callback is gone. The listeners read this field directly, so
   * setReflowViewCallback must run before the user can touch anything.
   */
  private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference;
  private View menuBackground;
  private View articleListButtonView;
  private View closeButton;
  private View zoomInViewBack;
  private View zoomInView;
  private View zoomOutViewBack;
  private View zoomOutView;
  private View greyView;
  private ViewPager viewPager;
  private ListView articlesListView;
  /**
   * Starts empty in initView and is replaced by reference in fillListViewWithAdapters; both inner
   * adapters read it on every call.
   */
  private List<ReflowArticleAdapter> viewAdaptersList;
  private ReflowGalleryPopupView reflowGalleryPopupView;

  /**
   * Each constructor only forwards to ViewGroup. The child fields stay null until onFinishInflate
   * runs, so this view has to be inflated from a layout that contains every id looked up in
   * initView.
   */
  public ReflowView(final Context context) {
    super(context);
  }

  public ReflowView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ReflowView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Children can be found only after inflation finishes, which is why the lookups run here and
    // not in a constructor.
    initView();
  }

  public void setReflowViewCallback(final ReflowViewCallback reflowViewCallback) {
    this.reflowViewCallbackWeakReference = new WeakReference<>(reflowViewCallback);
  }

  private void initView() {
    menuBackground = findViewById(R.id.menu_background);
    closeButton = findViewById(R.id.close_reflow_image_view);
    closeButton.setTag(CLOSE_BUTTON_TAG);
    // Close, zoom-in and zoom-out share one listener, which branches on the tag set just above.
    closeButton.setOnClickListener(onButtonsClickListener);
    zoomInViewBack = findViewById(R.id.zoom_in_image_view_back);
    zoomInView = findViewById(R.id.zoom_in_image_view);
    zoomInView.setTag(ZOOM_IN_BUTTON_TAG);
    zoomInView.setOnClickListener(onButtonsClickListener);
    zoomOutViewBack = findViewById(R.id.zoom_out_image_view_back);
    zoomOutView = findViewById(R.id.zoom_out_image_view);
    zoomOutView.setTag(ZOOM_OUT_BUTTON_TAG);
    zoomOutView.setOnClickListener(onButtonsClickListener);
    articleListButtonView = findViewById(R.id.articles_list_button_view);
    articleListButtonView.setOnClickListener(onArticleListButtonClickListener);
    viewPager = (ViewPager) findViewById(R.id.view_pager);
    // Passing true draws pages from last to first, as the ViewPager API asks for when a
    // transformer makes pages overlap.
    viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
    viewPager.setOnPageChangeListener(onPageChangeListener);
    // Keeps up to three pages on each side of the current one attached, so as many as seven
    // WebViews can be loaded at once.
    viewPager.setOffscreenPageLimit(3);
    greyView = findViewById(R.id.grey_view);
    // Tapping the dimmed overlay toggles the list in the same way as the bar button, which closes
    // the list while it is open.
    greyView.setOnClickListener(onArticleListButtonClickListener);
    articlesListView = (ListView) findViewById(R.id.articles_list_view);
    articlesListView.setOnItemClickListener(onItemClickListener);
    reflowGalleryPopupView = (ReflowGalleryPopupView) findViewById(R.id.reflow_gallery_popup_layout);
    viewAdaptersList = new ArrayList<>();
  }

  /**
   * The list is kept by reference, not copied. Fresh adapters are built on each call so both
   * widgets reread its size, and entry i backs both list row i and pager page i.
   */
  public void fillListViewWithAdapters(final List<ReflowArticleAdapter> viewAdaptersList) {
    this.viewAdaptersList = viewAdaptersList;
    articlesListView.setAdapter(new ArticlesListAdapter());
    viewPager.setAdapter(new ReflowPagerAdapter());
  }

  public ReflowGalleryPopupView getReflowGalleryPopupView() {
    return reflowGalleryPopupView;
  }

  /**
   * The smooth scroll is posted to the message queue, so it runs after work already queued, such
   * as the layout of a list that was just shown or refilled.
   */
  public void showListElementAtIndexAnimated(final int index) {
    articlesListView.setItemChecked(index, true);
    post(new Runnable() {
      @Override
      public void run() {
        articlesListView.smoothScrollToPosition(index);
      }
    });
  }

  /**
   * Checks the row like the animated variant but jumps straight to it with setSelection.
   */
  public void showListElementAtIndex(final int index) {
    articlesListView.setItemChecked(index, true);
    articlesListView.setSelection(index);
  }

  public void showHtmlPageAtIndex(final int position) {
    viewPager.setCurrentItem(position);
  }

  /**
   * the parameter is in percent (e.g. 100% for default zoom).
   **/
  public void setTextZoomInWebView(final int zoomFactor) {
    // instantiateItem tags each WebView with its Integer position, and findViewWithTag matches by
    // equals, so this finds the current page's WebView. The result is null if that page has not
    // been instantiated yet, and the zoom is then ignored. Only the current page changes; pages
    // created later start at 100.
    final WebView webView = (WebView) viewPager.findViewWithTag(viewPager.getCurrentItem());
    if (webView != null) {
      webView.getSettings().setTextZoom(zoomFactor);
    }
  }

  /**
   * On a tablet in landscape the list stays shown and the toggle button is hidden; otherwise the
   * button is shown and the list collapsed. The overlay is hidden in both cases because nothing is
   * open over the pager.
   */
  public void showArticleListFollowingOrientation() {
    if (listMustStayVisible()) {
      articleListButtonView.setVisibility(GONE);
      articlesListView.setVisibility(VISIBLE);
    } else {
      articleListButtonView.setVisibility(VISIBLE);
      articlesListView.setVisibility(GONE);
    }
    greyView.setVisibility(GONE);
  }

  int getCurrentPageIndex() {
    return viewPager.getCurrentItem();
  }

  public void showArticlesListView() {
    // The pager is disabled while the list is open, and hideArticlesListView enables it again.
    viewPager.setEnabled(false);
    articlesListView.setVisibility(VISIBLE);
    // Starts the list one measured height above its place so it slides down into view. Before the
    // first measure pass that height is 0, and the list then appears without sliding.
    articlesListView.setTranslationY(-articlesListView.getMeasuredHeight());
    Utils.setViewHasTransientState(articlesListView);
    // setListener(null) clears the listener that an earlier hide left on the same animator.
    // Without it, the end of this show would set both views back to GONE.
    articlesListView.animate()
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .translationY(0)
            .setDuration(200)
            .setListener(null);
    greyView.setVisibility(VISIBLE);
    greyView.setAlpha(0);
    Utils.setViewHasTransientState(greyView);
    // The overlay fades from 0 to 0.65 alpha over the same 200 ms as the slide.
    greyView.animate()
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .alpha(0.65f)
            .setDuration(200)
            .setListener(null);
  }

  public void hideArticlesListView() {
    viewPager.setEnabled(true);
    greyView.animate()
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .alpha(0)
            .setDuration(200)
            .setListener(null);
    // Visibility becomes GONE only in onAnimationEnd. During the 200 ms slide-up the list still
    // reads VISIBLE, so another toggle tap calls hide again instead of show.
    articlesListView.animate()
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .translationY(-articlesListView.getMeasuredHeight())
            .setDuration(200)
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(final Animator animation) {
              }

              @Override
              public void onAnimationEnd(final Animator animation) {
                // Both views are hidden together once the list is out of sight, which also stops
                // onLayout from placing them.
                articlesListView.setVisibility(GONE);
                greyView.setVisibility(GONE);
              }

              @Override
              public void onAnimationCancel(final Animator animation) {
              }

              @Override
              public void onAnimationRepeat(final Animator animation) {
              }
            });
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Sizes are taken from the specs whatever their mode, so the parent is expected to give this
    // view definite bounds.
    final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    // The bar is fixed at 50dp high. For example, at density 2 the bar is 100 px, menuButtonSize
    // is 50, the close and zoom-in icons are 50x50, each zoom background is 90x90 (0.9 of the bar)
    // and the zoom-out icon is 50*2/3 = 33 px.
    menuBackground.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 50), MeasureSpec.EXACTLY));
    final int menuButtonSize = menuBackground.getMeasuredHeight() / 2;
    closeButton.measure(MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));
    zoomInViewBack.measure(MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY));
    zoomInView.measure(MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));
    zoomOutViewBack.measure(MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight() * 0.9), MeasureSpec.EXACTLY));
    zoomOutView.measure(MeasureSpec.makeMeasureSpec(menuButtonSize * 2 / 3, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(menuButtonSize * 2 / 3, MeasureSpec.EXACTLY));
    // The toggle button is measured only when visible, at its own content width and half the bar
    // height; onLayout also skips it when hidden.
    if (articleListButtonView.getVisibility() == VISIBLE) {
      articleListButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
              MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));
    }
    // The list is always 300dp wide and as tall as the space under the bar, even while collapsed,
    // so show and hide can use its measured height for the slide.
    articlesListView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 300), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(viewHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY));
    int viewPagerWidth = viewWidth;
    // On a tablet in landscape the pager loses the list's width and the list is forced visible, so
    // the two sit side by side. For example, 1280 px with a 600 px list leaves 680 px for the
    // pager.
    if (listMustStayVisible()) {
      viewPagerWidth -= articlesListView.getMeasuredWidth();
      articlesListView.setVisibility(VISIBLE);
    }
    viewPager.measure(MeasureSpec.makeMeasureSpec(viewPagerWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(viewHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY));
    // The overlay takes the pager's exact size, so it dims only the pages and not the bar or a
    // docked list.
    greyView.measure(MeasureSpec.makeMeasureSpec(viewPager.getMeasuredWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(viewPager.getMeasuredHeight(), MeasureSpec.EXACTLY));
    // The gallery popup gets the full specs, matching the full rectangle onLayout gives it.
    reflowGalleryPopupView.measure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }

  boolean listMustStayVisible() {
    // Needs both the static tablet flag and the current orientation, so rotating a tablet switches
    // between a docked list and a collapsible one.
    return MainActivity.DEVICE_IS_A_TABLET && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    final int width = r - l;
    final int height = b - t;
    // Children are placed in a fixed order because later positions read getLeft and getTop of
    // children laid out earlier; moving a block changes the result.
    int left = l;
    int top = t;
    int right = left + menuBackground.getMeasuredWidth();
    int bottom = top + menuBackground.getMeasuredHeight();
    menuBackground.layout(left, top, right, bottom);

    // Centres the close button in the bar. With a 100 px bar and a 50 px button, top is 25, and
    // the button also sits 25 px in from the right edge.
    top = (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
    // the close button's top offset is reused as the horizontal margin of the menu buttons
    final int closeButtonTop = top;
    right = r - top;
    left = right - closeButton.getMeasuredWidth();
    bottom = top + closeButton.getMeasuredHeight();
    closeButton.layout(left, top, right, bottom);

    // Centres the zoom-in background vertically: (100 - 90) / 2 = 5. It is placed closeButtonTop
    // (25 px) left of the close button.
    top = (menuBackground.getMeasuredHeight() - zoomInViewBack.getMeasuredHeight()) / 2;
    right = closeButton.getLeft() - closeButtonTop;
    left = right - zoomInViewBack.getMeasuredWidth();
    bottom = top + zoomInViewBack.getMeasuredHeight();
    zoomInViewBack.layout(left, top, right, bottom);

    // Centres the icon inside its background horizontally and inside the bar vertically.
    left = zoomInViewBack.getLeft() + (zoomInViewBack.getMeasuredWidth() - zoomInView.getMeasuredWidth()) / 2;
    top = (menuBackground.getMeasuredHeight() - zoomInView.getMeasuredHeight()) / 2;
    right = left + zoomInView.getMeasuredWidth();
    bottom = top + zoomInView.getMeasuredHeight();
    zoomInView.layout(left, top, right, bottom);

    // The zoom-out background reuses the zoom-in background's top (5 px in the example) both as
    // its own top and as its gap to the left of the zoom-in background.
    top = zoomInViewBack.getTop();
    right = zoomInViewBack.getLeft() - top;
    left = right - zoomOutViewBack.getMeasuredWidth();
    bottom = top + zoomOutViewBack.getMeasuredHeight();
    zoomOutViewBack.layout(left, top, right, bottom);

    left = zoomOutViewBack.getLeft() + (zoomOutViewBack.getMeasuredWidth() - zoomOutView.getMeasuredWidth()) / 2;
    top = (menuBackground.getMeasuredHeight() - zoomOutView.getMeasuredHeight()) / 2;
    right = left + zoomOutView.getMeasuredWidth();
    bottom = top + zoomOutView.getMeasuredHeight();
    zoomOutView.layout(left, top, right, bottom);
    if (articleListButtonView.getVisibility() == VISIBLE) {
      // The left margin equals closeButtonTop, mirroring the close button's right margin.
      left = closeButtonTop;
      top = (menuBackground.getMeasuredHeight() - articleListButtonView.getMeasuredHeight()) / 2;
      right = left + articleListButtonView.getMeasuredWidth();
      bottom = top + articleListButtonView.getMeasuredHeight();
      articleListButtonView.layout(left, top, right, bottom);
    }

    // The pager is right-aligned under the bar. When it is narrowed for a docked list, the strip
    // left over on the left is where the list goes. The overlay reuses the same rectangle.
    right = r;
    left = right - viewPager.getMeasuredWidth();
    top = menuBackground.getBottom();
    bottom = top + viewPager.getMeasuredHeight();
    viewPager.layout(left, top, right, bottom);
    if (greyView.getVisibility() == VISIBLE) {
      greyView.layout(left, top, right, bottom);
    }

    // The list's left edge sits under the bar. When it is not docked it overlaps the full-width
    // pager.
    if (articlesListView.getVisibility() == VISIBLE) {
      left = l;
      top = menuBackground.getBottom();
      right = left + articlesListView.getMeasuredWidth();
      bottom = top + articlesListView.getMeasuredHeight();
      articlesListView.layout(left, top, right, bottom);
    }

    // When visible, the popup covers the whole view, bar included.
    if (reflowGalleryPopupView.getVisibility() == VISIBLE) {
      reflowGalleryPopupView.layout(l, t, r, b);
    }
  }

  private View.OnClickListener onArticleListButtonClickListener = new OnClickListener() {
    @Override
    public void onClick(final View view) {
      // A list that is INVISIBLE matches neither branch, and the tap does nothing.
      if (articlesListView.getVisibility() == GONE) {
        showArticlesListView();
      } else if (articlesListView.getVisibility() == VISIBLE) {
        hideArticlesListView();
      }
    }
  };
  private View.OnClickListener onButtonsClickListener = new OnClickListener() {
    @Override
    public void onClick(final View view) {
      // The tag is compared as a string; all three views sharing this listener were tagged in
      // initView.
      if (TextUtils.equals(view.getTag().toString(), CLOSE_BUTTON_TAG)) {
        if (reflowViewCallbackWeakReference.get() != null) {
          reflowViewCallbackWeakReference.get().onClose();
        }
      } else if (TextUtils.equals(view.getTag().toString(), ZOOM_IN_BUTTON_TAG)) {
        if (reflowViewCallbackWeakReference.get() != null) {
          reflowViewCallbackWeakReference.get().onZoomIn();
        }
      } else if (TextUtils.equals(view.getTag().toString(), ZOOM_OUT_BUTTON_TAG)) {
        if (reflowViewCallbackWeakReference.get() != null) {
          reflowViewCallbackWeakReference.get().onZoomOut();
        }
      }
    }
  };
  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int index, final long id) {
      // Marks the tapped row selected, then passes its list position, which is also its pager page
      // index.
      view.setSelected(true);
      if (reflowViewCallbackWeakReference.get() != null) {
        reflowViewCallbackWeakReference.get().onArticleClicked(index);
      }
    }
  };
  private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int index) {
      // Fires after swipes and also when showHtmlPageAtIndex changes the item, so the callback
      // hears about page changes it started itself.
      if (reflowViewCallbackWeakReference.get() != null) {
        reflowViewCallbackWeakReference.get().onArticlePageChanged(index);
      }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }
  };

  /**
   * Builds one WebView page per article, and its count follows the shared list.
   */
  private class ReflowPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return viewAdaptersList.size();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public Object instantiateItem(final ViewGroup viewGroup, final int position) {
      // Inflated without a parent. The ViewPager adds it below at index 0, and the same
      // FrameLayout is returned as the page key, which isViewFromObject compares by equality.
      final FrameLayout pageLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.reflow_web_view_layout, null);
      final WebView webView = (WebView) pageLayout.findViewById(R.id.web_view);
      final WebSettings webSettings = webView.getSettings();
      webSettings.setLoadWithOverviewMode(false);
      webSettings.setUseWideViewPort(false);
      webSettings.setJavaScriptEnabled(true);
      webSettings.setLoadsImagesAutomatically(true);
      webSettings.setAppCacheEnabled(true);
      webSettings.setDatabaseEnabled(false);
      webSettings.setDomStorageEnabled(true);
      // Text zoom starts at 100 percent, the same unit setTextZoomInWebView uses.
      webSettings.setTextZoom(100);
      webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
      webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
      webView.setWebChromeClient(new WebChromeClient());
      // shouldOverrideUrlLoading returns true for every URL, so the WebView never navigates by
      // itself. One fixed URL, matched exactly, reports this page's position to
      // onOpenGalleryClicked. Any other URL goes to an ACTION_VIEW intent, and if no app handles
      // it the exception is printed and ignored.
      webView.setWebViewClient(new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
          if (TextUtils.equals(url, "http://melvarex.fake.launchgallery") == true) {
            if (reflowViewCallbackWeakReference.get() != null) {
              reflowViewCallbackWeakReference.get().onOpenGalleryClicked(position);
            }
          } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
              getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
              e.printStackTrace();
            }
          }
          return true;
        }

        @Override
        public void onPageFinished(final WebView webView, final String url) {
          // Made visible once a load finishes; until then the WebView keeps whatever visibility
          // the inflated layout gives it.
          webView.setVisibility(View.VISIBLE);
        }
      });
      webView.loadUrl(viewAdaptersList.get(position).htmlPath);
      // The tag is the Integer position and is set on the WebView, not on the page layout, because
      // setTextZoomInWebView searches for the WebView by this tag.
      webView.setTag(position);
      ((ViewPager) viewGroup).addView(pageLayout, 0);

      return pageLayout;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
      return view.equals(object);
    }

    /**
     * Removes the FrameLayout that instantiateItem returned for this position.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
      ((ViewPager) container).removeView((View) object);
    }
  }

  /**
   * position is the page's offset from the current page in page widths: 0 is centred and -1 is one
   * full page to the left.
   */
  private class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();
      int pageHeight = view.getHeight();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0);

      } else if (position <= 1) { // [-1,1]
        // Modify the default slide transition to shrink the page as well
        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Example: a 600x1000 page at position 0.5 gets a scale of max(0.85, 0.5) = 0.85, a
        // vertMargin of 75 and a horzMargin of 45. Its translationX is -45 + 37.5 = -7.5 and its
        // alpha is 0.5. At position 0.1 both scale and alpha are 0.9.
        float vertMargin = pageHeight * (1 - scaleFactor) / 2;
        float horzMargin = pageWidth * (1 - scaleFactor) / 2;
        // The sign flip moves a shrinking page toward the centre from either side: +7.5 on the
        // left, -7.5 on the right in the example.
        if (position < 0) {
          view.setTranslationX(horzMargin - vertMargin / 2);
        } else {
          view.setTranslationX(-horzMargin + vertMargin / 2);
        }

        // Scale the page down (between MIN_SCALE and 1)
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

        // Fade the page relative to its position.
        view.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }

  /**
   * Builds list rows from the shared list, so list position i is the same article as pager page i.
   */
  private class ArticlesListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return viewAdaptersList.size();
    }

    @Override
    public ReflowArticleAdapter getItem(final int position) {
      return viewAdaptersList.get(position);
    }

    @Override
    public long getItemId(final int position) {
      return 0;
    }

    @Override
    public View getView(final int position, final View recycledView, final ViewGroup viewGroup) {
      final ReflowArticlesRowView reflowArticlesRowView;
      // Reuses the recycled row when there is one; only a first-time row is inflated.
      if (recycledView == null) {
        reflowArticlesRowView = (ReflowArticlesRowView) LayoutInflater.from(getContext()).inflate(R.layout.reflow_articles_row_layout, null);
      } else {
        reflowArticlesRowView = (ReflowArticlesRowView) recycledView;
      }
      final ReflowArticleAdapter reflowArticleAdapter = getItem(position);
      reflowArticlesRowView.setTitle(reflowArticleAdapter.title);
      reflowArticlesRowView.setDescription(reflowArticleAdapter.subtitle);
      try {
        // The thumbnail comes from the static reader instance's loaded file at the article's first
        // page, so that reader must be set up before rows are drawn. A null bitmap leaves the icon
        // as it is, and an IOException is printed while the row still gets its text.
        final MozzoBitmap mozzoBitmap = FCReadActivity.readerInstance.controller.mzFile.getPage(reflowArticleAdapter.firstPageIndex).getMiniThumb();
        if (mozzoBitmap != null)
          reflowArticlesRowView.setIconBitmap(mozzoBitmap.bmp);
      } catch (IOException e) {
        e.printStackTrace();
      }
      reflowArticlesRowView.setPages(reflowArticleAdapter.pages);
      return reflowArticlesRowView;
    }
  }

  /**
   * Plain data for one article: htmlPath is passed to loadUrl, firstPageIndex picks the thumbnail
   * page, and title, subtitle and pages are shown as row text.
   */
  public static class ReflowArticleAdapter {
    public String title;
    public String subtitle;
    public String pages;
    public String iconName;
    public String htmlPath;
    public int firstPageIndex;
  }

  /**
   * Receives every user action from the view. Indices given to onArticleClicked,
   * onArticlePageChanged and onOpenGalleryClicked all index the shared article list, so each one
   * names the same article in the list and in the pager.
   */
  public interface ReflowViewCallback {

    public void onClose();

    public void onZoomIn();

    public void onZoomOut();

    public void onArticleClicked(int index);

    public void onArticlePageChanged(int index);

    public void onOpenGalleryClicked(int index);
  }
}
