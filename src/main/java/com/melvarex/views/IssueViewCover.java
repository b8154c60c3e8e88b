/*
 * Shows one magazine issue as a cover image with a title above it and a state label below it, plus
 * an overlay layer, a deletion mark and progress views on top of the cover. The caller fills an
 * IssueViewAdapter and passes it to fillViewWithData, which picks one of three display modes
 * (deletion, progress or plain) by switching child visibility. setProgress and showDeletionCheck
 * then change the shown state in place. onMeasure sizes the children from the given width and
 * stores the cover width and margin in fields. onLayout reads those fields to place the children,
 * so it relies on onMeasure having run first.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;
import com.melvarex.widget.AspectRatioImageView;

/**
 * This ViewGroup is a container for the cover image, cover name, issue state, progress message, progress bar, progress percentage and layer over cover image.
 *
 * Specialized applications may need to modify this class to fill in particular needs.
 *
 */
public class IssueViewCover extends ViewGroup {
	//this ratio determines of the width of the cover compared to the IssueView it is contained in 
	//i.e when coverWidthToIssueViewWidthRatio = 50, the cover width is half the total IssueView width
	private int coverWidthToIssueViewWidthRatio; 
	/**
	 * Set in onMeasure as a percentage of the measured width, then used to size the cover, title,
	 * state and progress children.
	 */
	private int coverImageViewWidth;
	/**
	 * Computed in onMeasure from the title height and reused by onLayout as the vertical gap
	 * between stacked children.
	 */
	private int marginBetweenViews;

	private TextView coverNameTextView; //title
	private ImageView deleteItemCircle;
	private ImageView deleteItemIcon;
	private AspectRatioImageView coverImageView;
	private TextView issueStateTextView; //buy, read, etc.
	private ImageView layerOverCoverImageView; //transparent white when issue is "in progress / downloading", black when in delete mode
	private TextView progressMessageTextView;
	private ProgressBar progressBar;
	private TextView progressPercentageTextView;

	/**
	 * Held after fillViewWithData so that showDeletionCheck can write the checked state back into
	 * the same object.
	 */
	private IssueViewAdapter issueViewAdapter;
	
	public IssueViewCover(Context context) {
		super(context);
		initView();
	}

	public IssueViewCover(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.IssueStylable);
		
		// Falls back to 80 when the layout gives no value, so the cover takes 80 percent of this
		// view's width.
		coverWidthToIssueViewWidthRatio = attributes.getInt(R.styleable.IssueStylable_coverWidthToIssueViewWidthRatio, 80);
		
		// The TypedArray is returned to the system once the single value has been read.
		attributes.recycle();
		
		initView();
	}

	public IssueViewCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this group makes the inflated children direct children of IssueViewCover,
		// which is why the findViewById calls below find them and onMeasure/onLayout position
		// them.
		inflater.inflate(R.layout.issue_cover_layout, this, true);
		
		coverNameTextView = (TextView)findViewById(R.id.cover_title_text_view);
		
		coverImageView = (AspectRatioImageView) findViewById(R.id.cover_image_view);
		
		issueStateTextView = (TextView)findViewById(R.id.issue_state_text_view);
		
		layerOverCoverImageView = (ImageView) findViewById(R.id.layer_over_cover_image_view);
		
		deleteItemCircle = (ImageView)findViewById(R.id.delete_item_circle);
		
		deleteItemIcon = (ImageView)findViewById(R.id.delete_item_icon);
		
		progressMessageTextView = (TextView)findViewById(R.id.progress_message_text_view);
		
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		progressPercentageTextView = (TextView)findViewById(R.id.progress_number_text_view);
	}
	
	/**
	 * This method should be called after the object has been created and before it is displayed.
     * It is what will make the IssueViewCover display its state to the user
	 * @param issueViewAdapter
	 * @param lazyImageLoader
	 */
	public void fillViewWithData(IssueViewAdapter issueViewAdapter, LazyImageLoader lazyImageLoader) {
		// Must be called before showDeletionCheck, which writes into this adapter and would
		// dereference null otherwise.
		this.issueViewAdapter = issueViewAdapter; 
		
		// Alpha is only changed when the issue is blurred; the call sets no alpha in the other
		// case.
		if (this.issueViewAdapter.isIssueBlurred) {
			coverImageView.setAlpha(0.5f);
		}
		
		// Deletion mode is checked first, so it wins when isInProgress is also true; the three
		// branches each leave exactly one mode's views visible.
		if (this.issueViewAdapter.isInDeletionMode) {
			layerOverCoverImageView.setVisibility(VISIBLE);
			layerOverCoverImageView.setBackgroundResource(R.color.delete_icon_black_bg);
			
			deleteItemCircle.setVisibility(VISIBLE);
			
			// The circle is always shown in deletion mode, while the icon inside it reflects
			// whether this issue is selected.
			if (this.issueViewAdapter.isCheckedForDeletion) {
				deleteItemIcon.setVisibility(VISIBLE);
			} else {
				deleteItemIcon.setVisibility(GONE);
			}
	
			progressMessageTextView.setVisibility(GONE);
			progressBar.setVisibility(GONE);
			progressPercentageTextView.setVisibility(GONE);
		}
		
		else if (this.issueViewAdapter.isInProgress) {
			deleteItemCircle.setVisibility(GONE);
			deleteItemIcon.setVisibility(GONE);
			
			layerOverCoverImageView.setVisibility(VISIBLE);
			layerOverCoverImageView.setBackgroundResource(R.color.transparent_white);
			
			progressMessageTextView.setVisibility(VISIBLE);
			progressMessageTextView.setText(this.issueViewAdapter.progressMessage);
			
			// With showProgressBar false, only the message is shown over the white layer, without
			// the bar or percentage.
			if (this.issueViewAdapter.showProgressBar) {
				progressBar.setVisibility(VISIBLE);
				progressBar.setProgress(this.issueViewAdapter.progress);
				
				progressPercentageTextView.setVisibility(VISIBLE);
				// The percentage text comes from the R.string.progress format resource applied to
				// the adapter's progress value.
				progressPercentageTextView.setText(String.format(getContext().getString(R.string.progress), this.issueViewAdapter.progress));
			} else {
				progressBar.setVisibility(GONE);
				progressPercentageTextView.setVisibility(GONE);
			}
		}
		
		// neither in progress nor in delete mode: hide the layer, the progress views and the deletion marks
		else {
			layerOverCoverImageView.setVisibility(GONE);
			progressMessageTextView.setVisibility(GONE);
			progressBar.setVisibility(GONE);
			progressPercentageTextView.setVisibility(GONE);
			deleteItemCircle.setVisibility(GONE);
			deleteItemIcon.setVisibility(GONE);
		}
		
		// Runs in every mode, with the adapter's URL and timestamp, the cover view as target and
		// R.drawable.cover as the drawable resource argument.
		lazyImageLoader.DisplayImage(this.issueViewAdapter.coverURL, this.issueViewAdapter.coverTimestamp, coverImageView, R.drawable.cover);

		coverNameTextView.setText(this.issueViewAdapter.description);
		
		// Hiding uses GONE here, while hideIssueState uses INVISIBLE; onMeasure measures this view
		// either way.
		if (this.issueViewAdapter.hideIssuePrice) {
			issueStateTextView.setVisibility(GONE);
		} else {
			issueStateTextView.setVisibility(VISIBLE);
			issueStateTextView.setText(this.issueViewAdapter.issueState);
		}
	}
	
	
	/**
	 * initial Data used to build the view. Update it then call fillViewWithData() to update the view.
	 */
	public static class IssueViewAdapter {
		public String description;
		public String coverURL;
		public long coverTimestamp;
		public String issueState;
		public boolean isInProgress;
		public boolean showProgressBar;
		public String progressMessage;
		public int progress;
		public boolean isInDeletionMode; //when in deletion mode, show a black layer
		public boolean isCheckedForDeletion;
		public boolean isIssueBlurred;
		public boolean hideIssuePrice;
	}
	
	/**
	 * Lets callers reach the cover view directly, for example to attach listeners or change its
	 * image.
	 */
	public AspectRatioImageView getCoverImageView() {
		return coverImageView;
	}
	
	/**
	 * The layer over the cover image view will be made transparent white to allow seeing the cover image
	 * The progress Bar and progress text Views will become visible
	 * @param progress an integer between 0 and 100
	 */
	public void setProgress(int progress) {
		// Switches to the progress look without touching issueViewAdapter, so a later
		// fillViewWithData call restores whatever the adapter says.
		layerOverCoverImageView.setVisibility(VISIBLE);
		layerOverCoverImageView.setBackgroundResource(R.color.transparent_white);
		progressMessageTextView.setVisibility(VISIBLE);
		progressBar.setVisibility(VISIBLE);
		progressBar.setProgress(progress);
		progressPercentageTextView.setVisibility(VISIBLE);
		// Formats the value with a fixed pattern, e.g. 42 becomes "42 %", instead of the
		// R.string.progress resource used in fillViewWithData.
		progressPercentageTextView.setText(String.format("%d %%", progress));
	}
	
	public void hideIssueState() {
		issueStateTextView.setVisibility(INVISIBLE);
	}
	
	/**
	 * Keeps the adapter and the icon in step, so the selection survives the next fillViewWithData
	 * call.
	 */
	public void showDeletionCheck(boolean isVisible) {
		if (isVisible) {
			issueViewAdapter.isCheckedForDeletion = true;
			deleteItemIcon.setVisibility(VISIBLE);
		} else {
			issueViewAdapter.isCheckedForDeletion = false;
			deleteItemIcon.setVisibility(GONE);
		}
	}
	
	public boolean isDeletionCheckShown() {
		// Answers from the icon's visibility, not from the adapter field.
		return (deleteItemIcon.getVisibility() == View.VISIBLE);
	}
	
/*
 * BEGINNING OF onMeasure AND onLayout OVERRIDDEN METHODS
 */
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// choose the height of IssueViewCover based on a ratio
		// this can be tweaked if needed
		final double coverHeightToIssueViewWidthRatio = 1.52;
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Height follows width only; the height spec is ignored. Example: width 400 gives height
		// 608.
		int heightSize = (int) (widthSize * coverHeightToIssueViewWidthRatio);
		
		// Integer percentage of the width; with width 400 and ratio 80 the cover is 320 wide.
		coverImageViewWidth = coverWidthToIssueViewWidthRatio * widthSize / 100;
		
		coverNameTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		issueStateTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// Example: a title measured 40 tall gives a margin of 10.
		marginBetweenViews = coverNameTextView.getMeasuredHeight() / 4; //margin space is fixed to the height of the coverNameTextView divided by 4
		
		// Leaves room for the title above, the state below and one margin on each side; with title
		// 40, state 30 and margin 10, the cover is 608 - 90 = 518 tall.
		int coverImageViewHeight = heightSize - (coverNameTextView.getMeasuredHeight() + issueStateTextView.getMeasuredHeight() + marginBetweenViews * 2);
		coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));
		
		// The overlay children are measured only while visible; their sizes are not needed
		// otherwise because onLayout also skips hidden ones.
		if (layerOverCoverImageView.getVisibility() == View.VISIBLE) {
			layerOverCoverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		
		if (deleteItemCircle.getVisibility() == View.VISIBLE) {
			// Circle and icon get the same fixed 80dp square, because onLayout places both in one
			// rectangle computed from the circle.
			deleteItemCircle.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY));
		}
		
		if (deleteItemIcon.getVisibility() == View.VISIBLE) {
			deleteItemIcon.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY));
		}

		if (progressMessageTextView.getVisibility() == View.VISIBLE) {
			// The message may wrap within 80 percent of the cover width, and the bar below it
			// takes exactly 90 percent.
			progressMessageTextView.measure(MeasureSpec.makeMeasureSpec(8 * coverImageViewWidth / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.measure(MeasureSpec.makeMeasureSpec(9 * coverImageViewWidth / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));
		}

		if (progressPercentageTextView.getVisibility() == View.VISIBLE) {
			progressPercentageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		
		setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions are relative to this view, so only the width and height matter.
		int width = r - l;
		int height = b - t;
		
		// The cover is centered both ways; with the sample numbers its top is (608 - 518) / 2 =
		// 45.
		int left = (width - coverImageView.getMeasuredWidth()) / 2;
		
		int top = (height - coverImageView.getMeasuredHeight()) / 2;
		
		int right = left + coverImageView.getMeasuredWidth();
	    int bottom = top + coverImageView.getMeasuredHeight();

		coverImageView.layout(left, top, right, bottom);
		
		if (layerOverCoverImageView.getVisibility() == View.VISIBLE) {
			layerOverCoverImageView.layout(left, top, right, bottom);
		}
		
		left = (width - coverNameTextView.getMeasuredWidth()) / 2;
		// The title sits one margin above the cover's top edge, read back from the cover just laid
		// out.
		top = coverImageView.getTop() - (coverNameTextView.getMeasuredHeight() + marginBetweenViews);
		right = left + coverNameTextView.getMeasuredWidth();
		bottom = top + coverNameTextView.getMeasuredHeight();
		
		coverNameTextView.layout(left, top, right, bottom);
		
		left = (width - issueStateTextView.getMeasuredWidth()) / 2;
		// The state label sits one margin below the cover's bottom edge.
		top = coverImageView.getBottom() + marginBetweenViews;
		right = left + issueStateTextView.getMeasuredWidth();
		bottom = top + issueStateTextView.getMeasuredHeight();
		
		issueStateTextView.layout(left, top, right, bottom);
		
		// Computed from the circle's measured size and reused for the icon, so the icon is drawn
		// over the circle.
		left = (width - deleteItemCircle.getMeasuredWidth()) / 2;
		top = (height - deleteItemCircle.getMeasuredHeight()) / 2;
		right = left + deleteItemCircle.getMeasuredWidth();
		bottom = top + deleteItemCircle.getMeasuredHeight();
		
		if (deleteItemCircle.getVisibility() == View.VISIBLE) {
			deleteItemCircle.layout(left, top, right, bottom);
		}
		
		if (deleteItemIcon.getVisibility() == View.VISIBLE) {
			deleteItemIcon.layout(left, top, right, bottom);
		}
		
		// Sums the measured heights of all three progress views, whatever their current
		// visibility, plus two margins; the block is then centered vertically on that total.
		int totalheight = 2 * marginBetweenViews + progressMessageTextView.getMeasuredHeight() + progressBar.getMeasuredHeight() + progressPercentageTextView.getMeasuredHeight();
		
		if (progressMessageTextView.getVisibility() == View.VISIBLE) {
			left = (width - progressMessageTextView.getMeasuredWidth()) / 2;
			top = (height - totalheight) / 2;
			right = left + progressMessageTextView.getMeasuredWidth();
			bottom = top + progressMessageTextView.getMeasuredHeight();
			
			progressMessageTextView.layout(left, top, right, bottom);
		}
		if (progressBar.getVisibility() == View.VISIBLE) {
			left = (width - progressBar.getMeasuredWidth()) / 2;
			// Chained off the message's laid-out bottom, so the message must be placed before the
			// bar, and the bar before the percentage.
			top = progressMessageTextView.getBottom() + marginBetweenViews;
			right = left + progressBar.getMeasuredWidth();
			bottom = top + progressBar.getMeasuredHeight();
			
			progressBar.layout(left, top, right, bottom);
		}
		
		if (progressPercentageTextView.getVisibility() == View.VISIBLE) {
			left = (width - progressPercentageTextView.getMeasuredWidth()) / 2;
			top = progressBar.getBottom() + marginBetweenViews;
			right = left + progressPercentageTextView.getMeasuredWidth();
			bottom = top + progressPercentageTextView.getMeasuredHeight();
			
			progressPercentageTextView.layout(left, top, right, bottom);
		}
	}

/* END OF onMeasure AND onLayout OVERRIDDEN METHODS */
	
	
}
