/*
 * A custom ViewGroup that inflates the issue details layout and arranges a header, a horizontal
 * scroll strip holding an issue page and an optional supplement page, and an optional bottom bar
 * of subscription buttons. fillIssueDetailsViewWithDataFromAdapter sets which parts are visible.
 * onMeasure then gives the scroll strip whatever height is left after the header and, when shown,
 * the 45dp button bar, and onLayout stacks these parts top to bottom. Clicks on the buttons and on
 * the go-back text go to callbacks held through weak references, which the two setters create and
 * the click listeners read. When a scroll stops, the strip snaps fully to one end.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;
import com.melvarex.widget.ObservableScrollView;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class IssueDetailsView extends ViewGroup {

    private LinearLayout contentsLinearLayout;

    private RelativeLayout headerLayout;

    private ObservableScrollView observableScrollView;
    public IssueViewXL issueLayout;
    public IssueViewXL supplementLayout;
    private TextView goBackTextView;

    private SubscriptionButtonsView subscriptionButtonsView;

    /**
     * Weak references keep this view from holding its callbacks alive; once a target is collected,
     * get() returns null and the related clicks do nothing.
     */
    private WeakReference<IssueDetailsViewCallback> issueDetailsViewCallbackWeakReference;
    private WeakReference<BackButtonCallback> backButtonCallbackWeakReference;

    public interface IssueDetailsViewCallback {
        void onSubscriptionButtonClicked();

        void onAlreadyMemeberButtonClicked();
    }

    public enum IssueType {
        ISSUE,
        SUPPLEMENT
    }

    public IssueDetailsView(Context context) {
        super(context);
        initView();
    }

    public IssueDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public IssueDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setIssueDetailsViewCallback(IssueDetailsViewCallback issueDetailsViewCallback) {
        issueDetailsViewCallbackWeakReference = new WeakReference<>(issueDetailsViewCallback);
    }

    public void setBackButtonCallback(BackButtonCallback backButtonCallback) {
        backButtonCallbackWeakReference = new WeakReference<>(backButtonCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * These tags let the two buttons share one listener; the values only need to differ from each
     * other.
     */
    static final int ALREADY_MEMBER_BUTTON_TAG = 85;
    static final int SUBSCRIBE_BUTTON_TAG = 26;

    /**
     * The tag set in initView is read back through toString and parseInt. Only
     * SUBSCRIBE_BUTTON_TAG selects the subscribe callback, so any other tag, such as 85 from the
     * already-member button, takes the else branch.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (issueDetailsViewCallbackWeakReference.get() != null) {
                if (Integer.parseInt(v.getTag().toString()) == SUBSCRIBE_BUTTON_TAG) {
                    issueDetailsViewCallbackWeakReference.get().onSubscriptionButtonClicked();
                } else {
                    issueDetailsViewCallbackWeakReference.get().onAlreadyMemeberButtonClicked();
                }
            }
        }
    };

    private ObservableScrollView.ScrollViewListener scrollViewListener = new ObservableScrollView.ScrollViewListener() {
        @Override
        public void onScrollChanged(int x, int y, int oldx, int oldy) {
        }

        // The fullScroll call is posted so it runs on a later pass of the message queue, not
        // inside the listener call. The threshold is half the issue page width: with a width of
        // 1080, a stop at x 600 passes 540 and scrolls to the right end, while x 300 scrolls back
        // to the start.
        @Override
        public void onScrollStopped(final int x, final int y) {
            // Snap to whichever page the scroll stopped closer to
            observableScrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (x > issueLayout.getWidth() / 2) {
                        observableScrollView.fullScroll(View.FOCUS_RIGHT);
                    } else {
                        observableScrollView.fullScroll(View.FOCUS_LEFT);
                    }
                }
            });
        }

    };

    /**
     * The layout is inflated with attachToRoot true, so its views become direct children of this
     * ViewGroup and can be found by id. Only the open-menu button is null-checked, so only it may
     * be missing from the layout; the other lookups are used directly.
     */
    private void initView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.issue_details_layout, this, true);

        headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);

        observableScrollView = (ObservableScrollView) findViewById(R.id.horizontal_scrollView);
        observableScrollView.setScrollViewListener(scrollViewListener);

        contentsLinearLayout = (LinearLayout) findViewById(R.id.contents_linear_layout);

        issueLayout = (IssueViewXL) findViewById(R.id.issue_layout);
        supplementLayout = (IssueViewXL) findViewById(R.id.supplement_layout);

        subscriptionButtonsView = (SubscriptionButtonsView) findViewById(R.id.subscription_buttons_layout);
        subscriptionButtonsView.alreadyMemberButton.setTag(ALREADY_MEMBER_BUTTON_TAG);
        subscriptionButtonsView.alreadyMemberButton.setOnClickListener(onClickListener);
        subscriptionButtonsView.subscribeButton.setTag(SUBSCRIBE_BUTTON_TAG);
        subscriptionButtonsView.subscribeButton.setOnClickListener(onClickListener);

        ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
        if (openMenuButton != null) {
            openMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This toggles the sliding menu that MainFragment hands out from a static
                    // getter, hiding it if it is showing and opening it otherwise.
                    SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.showContent();
                    } else {
                        slidingMenu.showMenu();
                    }
                }
            });
        }

        goBackTextView = (TextView) findViewById(R.id.go_back_text_view);
        // The go-back string is HTML-escaped before it is set as plain text.
        goBackTextView.setText(TextUtils.htmlEncode(getContext().getString(R.string.go_back)));
        goBackTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backButtonCallbackWeakReference.get() != null) {
                    backButtonCallbackWeakReference.get().onBackButtonPressedEventHandled();
                }
            }
        });
    }

    /**
     * Because this is an inner, non-static class, instances must be created through an
     * IssueDetailsView instance. The fill method reads its three flags.
     */
    public class IssueDetailsViewAdapter {
        public boolean showSupplement;
        public boolean showSubscriptionButton;
        public boolean showAlreadyMemberButton;
    }

    public void fillIssueDetailsViewWithDataFromAdapter(IssueDetailsViewAdapter issueDetailsViewAdapter) {
        // Resetting the scroll each time means every fill starts on the issue page.
        observableScrollView.scrollTo(0, 0);
        if (issueDetailsViewAdapter.showSupplement) {
            supplementLayout.setVisibility(VISIBLE);
        } else {
            supplementLayout.setVisibility(GONE);
        }
        // Everything is hidden first and then turned back on, so the bar is visible if either flag
        // is true. When both flags are false the bar stays GONE, and onMeasure gives its height to
        // the scroll strip.
        subscriptionButtonsView.alreadyMemberButton.setVisibility(GONE);
        subscriptionButtonsView.subscribeButton.setVisibility(GONE);
        subscriptionButtonsView.setVisibility(GONE);
        if (issueDetailsViewAdapter.showAlreadyMemberButton) {
            subscriptionButtonsView.alreadyMemberButton.setVisibility(VISIBLE);
            subscriptionButtonsView.setVisibility(VISIBLE);
        }
        if (issueDetailsViewAdapter.showSubscriptionButton) {
            subscriptionButtonsView.subscribeButton.setVisibility(VISIBLE);
            subscriptionButtonsView.setVisibility(VISIBLE);
        }
    }

    public void animateIssueDetailsView() {
        // The animation runs only while neither page shows its download overlay.
        if (issueLayout.downloadOverlay.getVisibility() != View.VISIBLE && supplementLayout.downloadOverlay.getVisibility() != View.VISIBLE) {
            DetailViewAnimationManager detailViewAnimationManager = new DetailViewAnimationManager(getContext());
            detailViewAnimationManager.animateGoBackTextView(goBackTextView);
            detailViewAnimationManager.animateViewVertically(issueLayout.issueImageView, 500);
            detailViewAnimationManager.animateViewVertically(issueLayout.topButton, 200);
            // The bottom button and the subscription bar are animated only when visible, so hidden
            // views get no animation.
            if (issueLayout.bottomButton.getVisibility() == VISIBLE) {
                detailViewAnimationManager.animateViewVertically(issueLayout.bottomButton, 200);
            }
            if (subscriptionButtonsView.getVisibility() == VISIBLE) {
                detailViewAnimationManager.animateViewVertically(subscriptionButtonsView, 200);
            }
            // resetAnimation is called only after every animation has been set up.
            detailViewAnimationManager.resetAnimation();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED height lets the header take its own natural height, which the next steps
        // subtract.
        headerLayout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (subscriptionButtonsView.getVisibility() == VISIBLE) {
            // The bar gets the full width and a fixed 45dp height, converted to pixels for the
            // current screen.
            subscriptionButtonsView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 45), MeasureSpec.EXACTLY));
        }

        int observableScrollViewMeasuredHeight;
        if (subscriptionButtonsView.getVisibility() == VISIBLE) {
            // Example: with h 1920, a header of 150 and a 45dp bar of 135 px at density 3, the
            // strip gets 1920 - (150 + 135) = 1635.
            observableScrollViewMeasuredHeight = h - (headerLayout.getMeasuredHeight() + subscriptionButtonsView.getMeasuredHeight());
        } else {
            observableScrollViewMeasuredHeight = h - headerLayout.getMeasuredHeight();
        }
        observableScrollView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(observableScrollViewMeasuredHeight, MeasureSpec.EXACTLY));

        // Both pages are measured exactly one screen wide and as tall as the strip, so each page
        // fills one screen.
        issueLayout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(observableScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        if (supplementLayout.getVisibility() == VISIBLE) {
            supplementLayout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(observableScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        int widthOfContents = w;
        if (supplementLayout.getVisibility() == VISIBLE) {
            // The supplement is measured at w, so this reduces to 2w minus half the supplement
            // label width. Example: with w 1080 and a label of 200, the result is 2160 + (1080 -
            // 1080 - 200) / 2 = 2060. Without a supplement the contents are just one screen wide.
            widthOfContents = (w + supplementLayout.getMeasuredWidth()) + (w - supplementLayout.getMeasuredWidth() - supplementLayout.supplementTextView.getMeasuredWidth()) / 2;
        }
        contentsLinearLayout.measure(MeasureSpec.makeMeasureSpec(widthOfContents, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(observableScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {
        int w = right - left;

        int headerLayoutLeft = 0;
        int headerLayoutTop = 0;
        int headerLayoutRight = right;
        // The header spans from the top down to its measured height.
        int headerLayoutBottom = headerLayoutTop + headerLayout.getMeasuredHeight();
        headerLayout.layout(headerLayoutLeft, headerLayoutTop, headerLayoutRight, headerLayoutBottom);

        int observableScrollViewLeft = 0;
        // The strip starts where the header ends, so the header has to be laid out first.
        int observableScrollViewTop = headerLayout.getBottom();
        int observableScrollViewRight = right;
        int observableScrollViewBottom = observableScrollViewTop + observableScrollView.getMeasuredHeight();
        observableScrollView.layout(observableScrollViewLeft, observableScrollViewTop, observableScrollViewRight, observableScrollViewBottom);

        int contentsLinearLayoutLeft = 0;
        int contentsLinearLayoutTop = 0;
        int contentsLinearLayoutRight = contentsLinearLayout.getMeasuredWidth();
        int contentsLinearLayoutBottom = contentsLinearLayout.getMeasuredHeight();
        // The contents are placed at the origin with their measured size, which is the widened
        // width from onMeasure when a supplement is shown.
        contentsLinearLayout.layout(contentsLinearLayoutLeft, contentsLinearLayoutTop, contentsLinearLayoutRight, contentsLinearLayoutBottom);

        // The issue page is centred; because it was measured at exactly w, its left edge works out
        // to 0.
        int issueLayoutLeft = (w - issueLayout.getMeasuredWidth()) / 2;
        int issueLayoutTop = 0;
        int issueLayoutRight = issueLayoutLeft + issueLayout.getMeasuredWidth();
        int issueLayoutBottom = issueLayoutTop + issueLayout.getMeasuredHeight();
        issueLayout.layout(issueLayoutLeft, issueLayoutTop, issueLayoutRight, issueLayoutBottom);

        if (supplementLayout.getVisibility() == VISIBLE) {
            // The supplement starts one label width before the right edge, so at scroll 0 its
            // first label-width pixels are already on screen. Example: with w 1080 and a label of
            // 200 it spans 880 to 1960 inside a 2060-wide contents row.
            int supplementLayoutLeft = w - supplementLayout.supplementTextView.getMeasuredWidth();
            int supplementLayoutTop = 0;
            int supplementLayoutRight = supplementLayoutLeft + supplementLayout.getMeasuredWidth();
            int supplementLayoutBottom = supplementLayoutTop + supplementLayout.getMeasuredHeight();
            supplementLayout.layout(supplementLayoutLeft, supplementLayoutTop, supplementLayoutRight, supplementLayoutBottom);
        }

        if (subscriptionButtonsView.getVisibility() == VISIBLE) {
            int subscriptionLinearLayoutLeft = left;
            // The bar is pinned to the bottom edge, taking only its measured height.
            int subscriptionLinearLayoutTop = bottom - subscriptionButtonsView.getMeasuredHeight();
            int subscriptionLinearLayoutRight = right;
            int subscriptionLinearLayoutBottom = (bottom);
            subscriptionButtonsView.layout(subscriptionLinearLayoutLeft, subscriptionLinearLayoutTop, subscriptionLinearLayoutRight, subscriptionLinearLayoutBottom);
        }

    }

}
