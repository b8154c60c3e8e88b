/*
 * A custom ViewGroup that shows one magazine cover large, with a title above it, one or two action
 * buttons below it, and optional download progress bars and overlays drawn on top of the cover.
 * The three-argument constructor inflates the child layout and wires each clickable child to one
 * shared listener, which turns the child's tag into a call on the registered IssueViewXLCallback.
 * Callers push data in through fillViewWithDataFromAdapter and the show/hide/set methods, which
 * only toggle visibility, text and progress. onMeasure then sizes the cover from the screen and
 * the available height, and onLayout centers the whole column vertically and places the other
 * children relative to the cover's final bounds.
 */
package com.melvarex.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;
import com.melvarex.widget.AspectRatioImageView;

import java.lang.ref.WeakReference;

public class IssueViewXL extends ViewGroup {

    /**
     * Computed in onMeasure as the height left for the cover once the title, buttons and margins
     * are subtracted, then possibly capped; it is also the exact height passed to the image view.
     */
    private int availableHeightForImageView;
    /**
     * Held weakly so this view does not keep the callback alive; if the callback has been
     * collected, clicks are silently ignored.
     */
    private WeakReference<IssueViewXLCallback> issueViewXLCallbackWeakReference;
	/**
	 * Tag values stored on the clickable children and read back in onClick to tell which child was
	 * tapped; they must stay distinct.
	 */
	static final int IMAGE_VIEW_TAG = 1;
	static final int TOP_BUTTON_TAG = 2;
	static final int BOTTOM_BUTTON_TAG = 3;

	private ProgressBar issuePrimaryProgressBar;
	private ProgressBar issueSecondaryProgressBar;
	private TextView issuePrimaryProgressTextView;
	private TextView issueSecondaryProgressTextView;
    private TextView waitingDownloadTextView;
    TextView topButton;
    TextView bottomButton;
	TextView supplementTextView;
	AspectRatioImageView issueImageView;
	private TextView coverTitleTextView;
	public IssueViewXLAdapter issueViewXLAdapter;

    private DetailViewAnimationManager detailViewAnimationManager;
    private LazyImageLoader lazyImageLoader;
	/**
	 * Half the measured title height, set on every onMeasure and reused by onLayout, so layout
	 * depends on measurement having run first.
	 */
	private int marginBetweenViews;
	View downloadOverlay;
	/**
	 * Read once from the default display in initView and never refreshed, so they keep the values
	 * from when the view was built.
	 */
	private int screenWidth;
	private int screenHeight;

    public IssueViewXL(Context context) {
        super(context);
    }

    public IssueViewXL(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor creates the loader, the animation manager and the children; views
        // built with the other two constructors have null child fields.
        lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());
        detailViewAnimationManager = new DetailViewAnimationManager(getContext());
        initView();
    }

    public IssueViewXL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIssueViewXLCallback(IssueViewXLCallback issueViewXLCallback){
        issueViewXLCallbackWeakReference = new WeakReference<IssueViewXLCallback>(issueViewXLCallback);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)
        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_detail_cover_layout, this, true);
        coverTitleTextView = (TextView)findViewById(R.id.cover_title_text_view);
        issueImageView = (AspectRatioImageView)findViewById(R.id.cover_image_view);
        issueImageView.setTag(IMAGE_VIEW_TAG);
        issueImageView.setOnClickListener(onClickListener);
        topButton = (TextView)findViewById(R.id.buy_item_button);
        topButton.setTag(TOP_BUTTON_TAG);
        topButton.setOnClickListener(onClickListener);
        bottomButton = (TextView)findViewById(R.id.preview_button);
        bottomButton.setTag(BOTTOM_BUTTON_TAG);
        bottomButton.setOnClickListener(onClickListener);
        issuePrimaryProgressTextView = (TextView)findViewById(R.id.issue_primary_progress_text_view);
        issuePrimaryProgressBar = (ProgressBar)findViewById(R.id.issue_primary_progressBar);
        issueSecondaryProgressTextView = (TextView)findViewById(R.id.issue_secondary_progress_text_view);
        issueSecondaryProgressBar = (ProgressBar)findViewById(R.id.issue_secondary_progressBar);
        supplementTextView = (TextView)findViewById(R.id.supplement_text_view);
        waitingDownloadTextView = (TextView)findViewById(R.id.waiting_download_text_view);
        downloadOverlay = findViewById(R.id.download_overlay);

        // The context must be an Activity, otherwise this cast throws ClassCastException during
        // construction.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Shared by the cover image and both buttons; the action is chosen from the tag each was given
     * in initView.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setIssueViewXLCallback must be called before the first click, because the reference
            // field itself is read without a null check.
            if (issueViewXLCallbackWeakReference.get() != null) {
                // Tags are set as Integer values, so toString followed by parseInt recovers 1, 2
                // or 3; any other tag value matches no case and does nothing.
                int tag = Integer.parseInt(v.getTag().toString());
                switch (tag) {
                    case IMAGE_VIEW_TAG:
                        issueViewXLCallbackWeakReference.get().onImageViewClicked();
                        break;
                    case TOP_BUTTON_TAG:
                        issueViewXLCallbackWeakReference.get().onTopButtonClicked();
                        break;
                    case BOTTOM_BUTTON_TAG:
                        issueViewXLCallbackWeakReference.get().onBottomButtonClicked();
                    default:
                        break;
                }
            }
        }
    };

	/**
	 * The stored adapter is also read later by onMeasure and onLayout to decide whether the
	 * supplement label is shown, so it must be set before the next layout pass for that to take
	 * effect.
	 */
	public void fillViewWithDataFromAdapter(IssueViewXLAdapter issueViewXLAdapter) {
		this.issueViewXLAdapter = issueViewXLAdapter;
        coverTitleTextView.setText(this.issueViewXLAdapter.issueDescription);
        // Resets the image view before the loader assigns the new cover, with R.drawable.cover
        // given to the loader as its fallback drawable.
        issueImageView.reinitialise();
        lazyImageLoader.DisplayImage(this.issueViewXLAdapter.issueCoverURL, this.issueViewXLAdapter.issueCoverTimestamp, issueImageView, R.drawable.cover);
	}

    public void showBottomButton() {
        bottomButton.setVisibility(VISIBLE);
    }

    public void hideBottomButton() {
        bottomButton.setVisibility(GONE);
    }

    public void setTopButtonText(String text) {
        topButton.setText(text);
    }

    public void setBottomButtonText(String text) {
        bottomButton.setText(text);
    }

	public void setTopButtonColor(ButtonColor buttonColor) {
		setButtonColor(topButton, buttonColor);
	}

	public void setBottomButtonColor(ButtonColor buttonColor) {
		setButtonColor(bottomButton, buttonColor);
	}

	/**
	 * DEFAULT gets the primary-color selector and every other ButtonColor value, currently only
	 * GREY, gets the grey selector.
	 */
	private void setButtonColor(TextView button, ButtonColor buttonColor) {
		if (buttonColor == ButtonColor.DEFAULT) {
            button.setBackgroundResource(R.drawable.rounded_corners_rectangle_primary_color_selector);
		}else {
            button.setBackgroundResource(R.drawable.rounded_corners_rectangle_grey_color_selector);
        }
	}

    /**
     * Showing is skipped when the progress text is already visible, so repeated calls while
     * downloading neither reset the bar to zero nor restart the slide-in animation.
     */
    public void showIssuePrimaryProgressBar(boolean showProgressBar) {
    	if(showProgressBar) {
            if (issuePrimaryProgressTextView.getVisibility() != VISIBLE) {
                //show progress bar with animation
                issuePrimaryProgressTextView.setVisibility(VISIBLE);
                issuePrimaryProgressBar.setVisibility(VISIBLE);
                // Each new showing starts the bar from zero; progress then arrives through
                // setIssuePrimaryProgressBarProgress.
                issuePrimaryProgressBar.setProgress(0);
                downloadOverlay.setVisibility(VISIBLE);
                detailViewAnimationManager.animateViewHorizontallyToDirection(issuePrimaryProgressTextView, 200);
                detailViewAnimationManager.animateViewHorizontallyToDirection(issuePrimaryProgressBar, 200);
                // The progress display replaces the waiting message, while the dark overlay made
                // visible above is kept underneath the progress.
                waitingDownloadTextView.setVisibility(GONE);
            }
        }else {
    		//reset animation
            detailViewAnimationManager.resetAnimation();
    		//hide progress bar
            issuePrimaryProgressTextView.setVisibility(GONE);
            // Hiding also removes the overlay, which setWaitingToDownloadOverlay uses too, so
            // hiding the progress bar clears a waiting overlay as well.
            issuePrimaryProgressBar.setVisibility(GONE);
            downloadOverlay.setVisibility(GONE);
    	}
    }

    /**
     * The text is built by formatting the loading_issue string with the same integer, for example
     * 42 gives that string with 42 substituted in.
     */
    public void setIssuePrimaryProgressBarProgress(int progress) {
        issuePrimaryProgressBar.setProgress(progress);
        issuePrimaryProgressTextView.setText(String.format(getResources().getString(R.string.loading_issue), progress));
    }

    /**
     * Both secondary progress views are set to GONE whatever value is passed.
     */
    public void showIssueSecondaryProgressBar(boolean showProgressBar) {
        issueSecondaryProgressTextView.setVisibility(GONE);
        issueSecondaryProgressBar.setVisibility(GONE);
    }

    public void setIssueSecondaryProgressBarProgress(int progress, String title) {
        issueSecondaryProgressBar.setProgress(progress);
        issueSecondaryProgressTextView.setText(title);
    }

	/**
	 * true shows the overlay and the waiting message together, false hides both; the progress
	 * views are left untouched.
	 */
	public void setWaitingToDownloadOverlay(boolean status) {
        if (status) {
            downloadOverlay.setVisibility(VISIBLE);
            waitingDownloadTextView.setVisibility(VISIBLE);
        } else {
            downloadOverlay.setVisibility(GONE);
            waitingDownloadTextView.setVisibility(GONE);
        }
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the height spec is used; its mode is ignored.
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // The cover starts at 85 percent of the screen width, for example 918 px on a 1080 px wide
        // screen.
        int coverMaximumWidth = (int) (0.85*screenWidth);
        measureViews(heightSpecSize, coverMaximumWidth);
        // The first measureViews call must come first, because the margin and the height budget
        // below read the title and button heights it produces.
        marginBetweenViews = coverTitleTextView.getMeasuredHeight()/2;
        //Calculate the available height for the imageView
        availableHeightForImageView = heightSpecSize - (coverTitleTextView.getMeasuredHeight() + topButton.getMeasuredHeight()*2 + marginBetweenViews*5);
        // The budget reserves room for two buttons and five margins; with the bottom button hidden
        // one button and one margin are given back. Example: height 1600, title 60, button 100,
        // margin 30 gives 1600 - (60 + 200 + 150) = 1190, or 1320 with the bottom button hidden.
        if (bottomButton.getVisibility() != VISIBLE) {
            availableHeightForImageView += topButton.getMeasuredHeight() + marginBetweenViews;
        }
        // With a 1920 px screen height this is 1920 / 1.6180339887 = 1186 after truncation.
        int goldenRatioImageViewHeight = (int) (screenHeight/1.6180339887);
        // In portrait only, a budget larger than that is cut down, so 1190 becomes 1186; in
        // landscape the full budget is kept.
        if (availableHeightForImageView > goldenRatioImageViewHeight
                && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //golden ratio for height
            availableHeightForImageView = goldenRatioImageViewHeight;
        }
        //Calculate the ideal width according to available ratio and the size of the cover
        boolean isCoverWidthBiggerThanHeight = issueImageView.getDrawable().getIntrinsicWidth() > issueImageView.getDrawable().getIntrinsicHeight();
        // Requires the image view to hold a drawable at measure time, since its intrinsic size is
        // read without a null check; a cover wider than tall gets its width derived from the
        // height instead of the screen, for example 1186 / 1.4142 = 838.
        if (isCoverWidthBiggerThanHeight) {
            // Both values are used as EXACTLY specs below, so the image view is told its size
            // rather than asked for one.
            coverMaximumWidth = (int) (availableHeightForImageView/1.4142);
        }
        //Set final size of imageView
        issueImageView.measure(MeasureSpec.makeMeasureSpec(coverMaximumWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeightForImageView, MeasureSpec.EXACTLY));
        //Check if we have to calculate again other view size based on the imageView final size
        if (coverMaximumWidth != issueImageView.getMeasuredWidth() || isCoverWidthBiggerThanHeight) {
            // When the image view reports a width other than the one requested, or the width was
            // recomputed for a wide cover, the title, progress views and buttons are measured
            // again so they match the cover's final width.
            measureViews(heightSpecSize, issueImageView.getMeasuredWidth());
        }
        //Set supplement textview size
        supplementTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        //Set constraints to wait for download textview and set size as equivalent to the rectangle size constraint
        if (waitingDownloadTextView.getVisibility() == VISIBLE) {
            // The waiting message is sized to exactly cover the image, and is only measured while
            // visible.
            waitingDownloadTextView.measure(MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        //Set constraints to download overlay and set size as equivalent to the rectangle size constraint
        if (downloadOverlay.getVisibility() == VISIBLE) {
            // The overlay is likewise sized to the image and only measured while visible.
            downloadOverlay.measure(MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        //Set own view width and height
        int parentWidth;
        // Visibility of the supplement label is decided here during measurement, and onLayout
        // reads it back to shift the cover right to make room for it.
        if (issueViewXLAdapter != null && issueViewXLAdapter.isXLCoverASupplement) {
            //Add extra space to accommodate the supplement View
            supplementTextView.setVisibility(VISIBLE);
            parentWidth = MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredWidth() + supplementTextView.getMeasuredWidth(), MeasureSpec.EXACTLY);
        }else {
            //Set own view width and height
            parentWidth = MeasureSpec.makeMeasureSpec(issueImageView.getMeasuredWidth(), MeasureSpec.EXACTLY);
            supplementTextView.setVisibility(GONE);
        }
        // The height spec from the parent is passed straight through, so the view always takes the
        // height it was offered.
        setMeasuredDimension(parentWidth, heightMeasureSpec);
    }

    /**
     * Sizes every child except the image, supplement label, waiting message and overlay, all
     * against the given width; called up to twice per onMeasure.
     */
    private void measureViews(int heightSpecSize, int coverMaximumWidth) {
        //Set title size
        coverTitleTextView.measure(MeasureSpec.makeMeasureSpec(coverMaximumWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        //Set progress bars text size
        int progressBarWidth = (int)(coverMaximumWidth*0.8);
        // Text views get the cover width as an upper bound and any height, so they can wrap and be
        // narrower than the cover, which onLayout handles by centering them.
        issuePrimaryProgressTextView.measure(
                MeasureSpec.makeMeasureSpec(coverMaximumWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        //Set progress bars size
        issuePrimaryProgressBar.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY)
        );
        //Set secondary progress bars text size
        issueSecondaryProgressTextView.measure(
                MeasureSpec.makeMeasureSpec(coverMaximumWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        //Set secondary progress bars size
        issueSecondaryProgressBar.measure(
                MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY)
        );
        //Set top button size
        int topButtonHeight = (int) getResources().getDimension(R.dimen.button_height);
        // Bar width is 80 percent of the cover, for example 838 * 0.8 = 670 px, and the bars are
        // fixed at a height equal to 3 dp; both buttons take the full cover width and the
        // button_height dimension.
        topButton.measure(MeasureSpec.makeMeasureSpec(coverMaximumWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(topButtonHeight, MeasureSpec.EXACTLY));
        // A hidden bottom button is not measured, so its old measured size stays but onMeasure and
        // onLayout do not use it.
        if (bottomButton.getVisibility() == VISIBLE) {
            //Set Bottom button size
            bottomButton.measure(MeasureSpec.makeMeasureSpec(coverMaximumWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(topButtonHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	// Child positions are derived from the image view's bounds, so the image is always laid
    	// out first and the rest follow.
    	final int heightContainer = bottom - top;
    	//Check the buttons size in order to center the imageView with its buttons
    	int totalContentHeight = coverTitleTextView.getMeasuredHeight() + issueImageView.getMeasuredHeight() + 2*topButton.getMeasuredHeight() + 3*marginBetweenViews;
    	// The content height counts the title, image, two buttons and three margins, dropping one
    	// button and one margin when the bottom button is hidden. Example: 60 + 1186 + 200 + 90 =
    	// 1536, or 1406 with one button.
    	if (bottomButton.getVisibility() != VISIBLE) {
            //Ignore the second button if not visible
            totalContentHeight -= (topButton.getMeasuredHeight() + marginBetweenViews);
        }
    	// With a supplement label visible, the cover is pushed right by the label's current width
    	// so the label can sit to its left.
    	int imageViewXStartingPoint = 0;
        if (supplementTextView.getVisibility() == VISIBLE) {
            //Set supplement's textview starting point
            imageViewXStartingPoint = supplementTextView.getWidth();
        }
    	// Centers the column vertically, then steps down past the title and a margin. Example:
    	// container 1600, content 1536 gives 32 + 60 + 30 = 122 as the cover's top.
    	int imageViewYStartingPoint = (heightContainer - totalContentHeight)/2 + coverTitleTextView.getMeasuredHeight() + marginBetweenViews;
    	int imageViewRight = imageViewXStartingPoint + issueImageView.getMeasuredWidth();
    	int imageViewBottom = imageViewYStartingPoint + issueImageView.getMeasuredHeight();
        //Set image view position
    	issueImageView.layout(imageViewXStartingPoint, imageViewYStartingPoint, imageViewRight, imageViewBottom);

        if (waitingDownloadTextView.getVisibility() == VISIBLE) {
            waitingDownloadTextView.layout(imageViewXStartingPoint, imageViewYStartingPoint, imageViewRight, imageViewBottom);
        }

        if (downloadOverlay.getVisibility() == VISIBLE) {
            downloadOverlay.layout(imageViewXStartingPoint, imageViewYStartingPoint, imageViewRight, imageViewBottom);
        }

        //Draw supplement text view next to the image to form the XL cover
        if (issueViewXLAdapter != null && issueViewXLAdapter.isXLCoverASupplement) {
    		//Draw supplement textView at approximative the Golden Ratio
    		int leftSupplementBorder = issueImageView.getLeft() - supplementTextView.getMeasuredWidth();
    		// Places the label's vertical center about 38 percent of the way down the cover.
    		// Example: cover top 122, cover height 1186, label height 40 gives 122 + (int)(453.0 -
    		// 20) = 555.
    		int topSupplementBorder = issueImageView.getTop() + (int)(0.381966011231047*issueImageView.getMeasuredHeight() - supplementTextView.getMeasuredHeight()/2);
            int rightSupplementBorder = leftSupplementBorder + supplementTextView.getMeasuredWidth();
            int bottomSupplementBorder = topSupplementBorder + supplementTextView.getMeasuredHeight();
            supplementTextView.layout(leftSupplementBorder, topSupplementBorder, rightSupplementBorder, bottomSupplementBorder);
        }

        int heightOfProgressBlock;
        // The block height counts the primary text and bar plus one margin, and also the secondary
        // pair and two more margins when the secondary text is visible; the block is then centered
        // on the cover.
        if (issueSecondaryProgressTextView.getVisibility() == VISIBLE) {
            heightOfProgressBlock = issuePrimaryProgressTextView.getMeasuredHeight()
                    + issuePrimaryProgressBar.getMeasuredHeight()
                    + issueSecondaryProgressTextView.getMeasuredHeight()
                    + issueSecondaryProgressBar.getMeasuredHeight()
                    + 3*marginBetweenViews;
        }else {
            heightOfProgressBlock = issuePrimaryProgressTextView.getMeasuredHeight()
                    + issuePrimaryProgressBar.getMeasuredHeight()
                    + marginBetweenViews;
        }

        //Draw progress of download text view
        if (issuePrimaryProgressTextView.getVisibility() == VISIBLE) {
            // Each progress child is centered horizontally on the cover using its measured width,
            // since it may be narrower than the cover.
            int leftProgressTextBorder = issueImageView.getLeft() + (issueImageView.getMeasuredWidth() - issuePrimaryProgressTextView.getMeasuredWidth())/2;
    		// Only the primary text is placed from the block's top; each later progress child is
    		// stacked one margin below the bottom of the child placed just before it.
    		int topProgressTextBorder = issueImageView.getTop() + (issueImageView.getMeasuredHeight() - heightOfProgressBlock)/2;
            int rightProgressTextBorder = leftProgressTextBorder + issuePrimaryProgressTextView.getMeasuredWidth();
            int bottomProgressTextBorder = topProgressTextBorder + issuePrimaryProgressTextView.getMeasuredHeight();
            issuePrimaryProgressTextView.layout(leftProgressTextBorder, topProgressTextBorder, rightProgressTextBorder, bottomProgressTextBorder);
        }

        //Draw progress of download progress bar
        if (issuePrimaryProgressTextView.getVisibility() == VISIBLE) {
            int leftProgressBarBorder = issueImageView.getLeft() + (issueImageView.getMeasuredWidth() - issuePrimaryProgressBar.getMeasuredWidth())/2;
            // Uses the primary text's bounds from the layout call just above, so this must run
            // after that text is placed; it also depends on the text's visibility rather than the
            // bar's own.
            int topProgressBarBorder = issuePrimaryProgressTextView.getBottom() + marginBetweenViews;
            int rightProgressBarBorder = leftProgressBarBorder + issuePrimaryProgressBar.getMeasuredWidth();
            int bottomProgressBarBorder = topProgressBarBorder + issuePrimaryProgressBar.getMeasuredHeight();
            issuePrimaryProgressBar.layout(leftProgressBarBorder, topProgressBarBorder, rightProgressBarBorder, bottomProgressBarBorder);
        }

        //Draw secondary progress of download text view
        if (issueSecondaryProgressTextView.getVisibility() == VISIBLE) {
            int leftSecondaryProgressTextBorder = issueImageView.getLeft() + (issueImageView.getMeasuredWidth() - issueSecondaryProgressTextView.getMeasuredWidth())/2;
            // Stacks below the primary bar's current bottom, which only reflects this pass when
            // the primary bar was laid out above.
            int topSecondaryProgressTextBorder = issuePrimaryProgressBar.getBottom() + marginBetweenViews;
            int rightSecondaryProgressTextBorder = leftSecondaryProgressTextBorder + issueSecondaryProgressTextView.getMeasuredWidth();
            int bottomSecondaryProgressTextBorder = topSecondaryProgressTextBorder + issueSecondaryProgressTextView.getMeasuredHeight();
            issueSecondaryProgressTextView.layout(leftSecondaryProgressTextBorder, topSecondaryProgressTextBorder, rightSecondaryProgressTextBorder, bottomSecondaryProgressTextBorder);
        }

        //Draw secondary progress of download progress bar
        if (issueSecondaryProgressTextView.getVisibility() == VISIBLE) {
            int leftSecondaryProgressBarBorder = issueImageView.getLeft() + (issueImageView.getMeasuredWidth() - issueSecondaryProgressBar.getMeasuredWidth())/2;
            int topSecondaryProgressBarBorder = issueSecondaryProgressTextView.getBottom() + marginBetweenViews;
            int rightSecondaryProgressBarBorder = leftSecondaryProgressBarBorder + issueSecondaryProgressBar.getMeasuredWidth();
            int bottomSecondaryProgressBarBorder = topSecondaryProgressBarBorder + issueSecondaryProgressBar.getMeasuredHeight();
            issueSecondaryProgressBar.layout(leftSecondaryProgressBarBorder, topSecondaryProgressBarBorder, rightSecondaryProgressBarBorder, bottomSecondaryProgressBarBorder);
        }

        //Draw coverTitle view
        int leftTitleTextViewBorder = issueImageView.getLeft() + (issueImageView.getMeasuredWidth() - coverTitleTextView.getMeasuredWidth())/2;
        // The title ends one margin above the cover's top, which gives 122 - (30 + 60) = 32 in the
        // example, matching the centered column's top.
        int topTitleTextViewBorder = issueImageView.getTop() - (marginBetweenViews + coverTitleTextView.getMeasuredHeight());
        int rightTitleTextViewBorder = leftTitleTextViewBorder + coverTitleTextView.getMeasuredWidth();
        int bottomTitleTextViewBorder = topTitleTextViewBorder + coverTitleTextView.getMeasuredHeight();
        coverTitleTextView.layout(leftTitleTextViewBorder, topTitleTextViewBorder, rightTitleTextViewBorder, bottomTitleTextViewBorder);
        //Draw buy/reading item button
        int leftBuyButtonBorder = issueImageView.getLeft();
        // Buttons are left-aligned with the cover and start one margin below it.
        int topBuyButtonBorder = issueImageView.getBottom() + marginBetweenViews;
        int rightBuyButtonBorder = leftBuyButtonBorder + topButton.getMeasuredWidth();
        int bottomBuyButtonBorder = topBuyButtonBorder + topButton.getMeasuredHeight();
        topButton.layout(leftBuyButtonBorder, topBuyButtonBorder, rightBuyButtonBorder, bottomBuyButtonBorder);

        if (bottomButton.getVisibility() == VISIBLE) {
            //Draw preview button
            int leftPreviewButtonBorder = issueImageView.getLeft();
            // The bottom button is positioned from the top button's computed bottom, not from its
            // own previous bounds.
            int topPreviewButtonBorder = bottomBuyButtonBorder + marginBetweenViews;
            int rightPreviewButtonBorder = leftPreviewButtonBorder + bottomButton.getMeasuredWidth();
            int bottomPreviewButtonBorder = topPreviewButtonBorder + bottomButton.getMeasuredHeight();
            bottomButton.layout(leftPreviewButtonBorder, topPreviewButtonBorder, rightPreviewButtonBorder, bottomPreviewButtonBorder);
        }
    }

    /**
     * Selects which background selector setButtonColor applies to a button.
     */
    public enum ButtonColor
    {
        DEFAULT,
        GREY
    }

    /**
     * A non-static inner class, so instances must be created through an IssueViewXL instance; its
     * fields drive the title text, the cover image load and the supplement layout.
     */
    public class IssueViewXLAdapter {
        public String issueDescription;
        public String issueCoverURL;
        public long issueCoverTimestamp;
        public boolean isXLCoverASupplement;
    }

    /**
     * Receives the taps routed by onClickListener; implementers must stay referenced elsewhere,
     * because this view only keeps a weak reference.
     */
    public interface IssueViewXLCallback {

        void onImageViewClicked();

        void onTopButtonClicked();

        void onBottomButtonClicked();
    }
}
