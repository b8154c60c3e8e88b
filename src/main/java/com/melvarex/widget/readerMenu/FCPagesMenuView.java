/*
 * Shows a magazine reader's page navigator: a cover image, a horizontally scrolling strip of page
 * thumbnails or two-page spreads, a seek bar that drives the strip's scroll, and a bubble that
 * follows the seek bar thumb. onMeasure and onLayout size and place the fixed children, and
 * onMeasure also sets the seek bar's range to the strip's overflow width. preparePageSelector has
 * to run once, after the cover is measured, to build the thumbnail, slide and label views from the
 * reader controller's file, and orientationChanged lays those same views out again. Sizes,
 * grouping and the controller are shared through fields of the content view, which setCurrentPage,
 * updateScroll and the click listener read back to map between page numbers, scroll offsets and
 * bubble text.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue.ReadingDirection;
import com.melvarex.widget.OpenSansTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FCPagesMenuView extends ViewGroup 
{
	/**
	 * Owning menu; closeMenu is called on it after each selection, so it must be set before the
	 * cover or any entry can be clicked.
	 */
	public FCReaderMenuView menuView;
	
	private View		coverBack;
	private ImageView	cover;
	private ImageView	coverSmartphone;
	private ImageView	pageBulle;
	private TextView	pageBulleTxt;
	public TwoDScrollView		pageSelector;
	private FCPagesContentMenuView pageSelectorContent;
	/**
	 * Its progress is a horizontal scroll offset in pixels: onMeasure sets its max to the content
	 * width minus the visible width, and the change listener scrolls pageSelector to the progress.
	 */
	public SeekBar pageSlide;
	private ImageView pageSlideShadow;
	
	/**
	 * Pixel size of page 0's mini thumbnail, read in preparePageSelector; only their ratio is
	 * used, to give every entry the page's aspect.
	 */
	private float miniThumbW;
	private float miniThumbH;
	/**
	 * Size of one thumbnail entry and of the gap between entries, computed by measurePageNavEntry
	 * from the cover size and the thumbnail aspect.
	 */
	private float pageNavEntryW;
	private float pageNavEntryH;
	private float pageSeparatorW;

	private ReadingDirection readingDirection;
	
	public int		orientation;
	/**
	 * 1 when each entry is one page or slide column, 2 when pages are paired into spreads; copied
	 * to pageSelectorContent.pageGroupedBy, which the measuring and layout code reads.
	 */
	private int    pageGroupedBy;
	/**
	 * Number of scheme columns when the file has a navigation scheme, otherwise its page count;
	 * preparePageSelector builds one strip entry fewer than this.
	 */
	private int    numberOfPages;
	/**
	 * Sum of the sizes of all scheme columns, counting slides; right-to-left slide labels count
	 * down from this total.
	 */
	private int    numberOfPagesWithPageNav;
	/**
	 * With a navigation scheme, slide mode makes measurePageNavEntry size the content tall enough
	 * for the longest slide column.
	 */
	private boolean slideMode;
	
	/**
	 * Non-null while the bubble is shown or fading in; showBulleAnimation only starts a fade-in
	 * when it is null, and the hide step sets it back to null.
	 */
	private AlphaAnimation bulleAnimation = null;
	/**
	 * Wall-clock time of the latest bubble request; a pending hide only runs if 1500 ms have
	 * passed since this value.
	 */
	private long lastTimeBulleShown = 0;
	/**
	 * Set once the child views are found, so later measure and layout passes skip the lookups.
	 */
	private boolean widgetsInitialized = false;
	/**
	 * Guards preparePageSelector so its views are built only once; orientationChanged reuses them.
	 */
	public boolean initialized = false;
	
	/**
	 * Both are set together when the file has a navigation scheme; isExperience switches clicks to
	 * scheme lookups, hasPageNav switches layout to stacked slide columns.
	 */
	private boolean isExperience = false;
	private boolean hasPageNav = false;

	public FCPagesMenuView(Context context)
	{
		super(context);
	}
	
	public FCPagesMenuView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public FCPagesMenuView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	// ----------------------------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------------------------
	
	private void initializeWidgets()
	{
		if (!widgetsInitialized)
		{
			coverBack = findViewById(R.id.pages_cover_back);
			cover = (ImageView) findViewById(R.id.pages_cover);
			pageSelector = (TwoDScrollView) findViewById(R.id.pages_scroll);
			pageSelectorContent = (FCPagesContentMenuView) findViewById(R.id.pages_scroll_content);
			pageSlide = (SeekBar) findViewById(R.id.pages_slider);
			pageBulle = (ImageView) findViewById(R.id.pages_scroll_bulle);
			pageBulleTxt = (TextView) findViewById(R.id.pages_scroll_bulle_text);
			pageSlideShadow = (ImageView) findViewById(R.id.pages_shadow_seek);
			
			// Only looked up on phones; on tablets it stays null, and every use below checks for
			// null.
			if (!MainActivity.DEVICE_IS_A_TABLET)
			{
				coverSmartphone = (ImageView) findViewById(R.id.pages_cover_smartphone);
			}
			
			// We need to check if the widgets are here exactly because this
			// method could be called in edit mode, where the views are instantiated
			// but are not initialized yet. If we don't do that, we'll end up with
			// a NullPointer exception when launching the activity in the layout editor
			if (coverBack != null)
			{
				// Marked as found only here, so a pass where the views were missing looks them up
				// again next time.
				widgetsInitialized = true;
				cover.setBackgroundDrawable(null);
				cover.setOnClickListener(pageSelected);
				if (coverSmartphone != null)
				{
					coverSmartphone.setOnClickListener(pageSelected);
				}
				// The bubble starts hidden; showBulleAnimation makes it visible when the strip
				// scrolls.
				pageBulle.setVisibility(View.INVISIBLE);
				pageBulleTxt.setVisibility(View.INVISIBLE);
				pageSelector.mLockDirection = true;
				pageSelectorContent.parentView = this;
				
				pageSlide.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar v, int progress, boolean fromUser) 
					{
						// Progress is used directly as the horizontal scroll offset, keeping the
						// vertical offset; this also fires when setProgress is called from code,
						// not only on user drags.
						pageSelector.scrollTo(progress, pageSelector.getScrollY());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{	
		initializeWidgets();
		
		// Phone in portrait: the cover panel is pushed off the left edge so the strip takes the
		// full width, and a small cover button beside the seek bar takes its place.
		if (!MainActivity.DEVICE_IS_A_TABLET && getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			coverBack.layout(-coverBack.getMeasuredWidth(), 0, 0, coverBack.getMeasuredHeight());
			// Centred inside coverBack both ways, then raised by the seek bar's height; the other
			// layouts use the same formula.
			cover.layout(coverBack.getLeft() + (coverBack.getMeasuredWidth() - cover.getMeasuredWidth())/2,
					     (coverBack.getMeasuredHeight() - cover.getMeasuredHeight())/2
					     - pageSlide.getMeasuredHeight(),
					     coverBack.getLeft() + (coverBack.getMeasuredWidth() + cover.getMeasuredWidth())/2,
					     (coverBack.getMeasuredHeight() + cover.getMeasuredHeight())/2
					     - pageSlide.getMeasuredHeight());
			pageSelector.layout(coverBack.getRight(), 0, coverBack.getRight() + pageSelector.getMeasuredWidth(), pageSelector.getMeasuredHeight());
			pageSlideShadow.layout(pageSelector.getLeft(), pageSelector.getBottom() - pageSlideShadow.getMeasuredHeight(), pageSelector.getRight(), pageSelector.getBottom());
			
			pageSelectorContent.layout(0, 0, pageSelectorContent.getMeasuredWidth(), pageSelectorContent.getMeasuredHeight());
			
			// A button slot is 11% of the strip height, e.g. 44 px for a 400 px strip; the seek
			// bar starts two slots (88 px) in to leave room for the cover button, and its bottom
			// sits half its own height above the strip bottom.
			int buttonSize = pageSelector.getMeasuredHeight()*11/100;
			pageSlide.layout(pageSelector.getLeft() + buttonSize*2, pageSelector.getBottom() - (int)(1.5f*pageSlide.getMeasuredHeight()), pageSelector.getLeft() + buttonSize*2 + pageSlide.getMeasuredWidth(), pageSelector.getBottom() - (int)(0.5f*pageSlide.getMeasuredHeight()));
			
			if (coverSmartphone != null)
			{
				// The cover button is a buttonSize square vertically centred on the seek bar,
				// starting half a slot plus half the seek bar's left padding in from the strip's
				// left.
				int pageSlideCenter = (pageSlide.getTop() + pageSlide.getBottom()) / 2;
				coverSmartphone.setVisibility(View.VISIBLE);
				coverSmartphone.layout(pageSelector.getLeft() +  buttonSize/2 + pageSlide.getPaddingLeft()/2, pageSlideCenter - buttonSize/2, pageSelector.getLeft() + buttonSize/2 + buttonSize + pageSlide.getPaddingLeft()/2, buttonSize/2 + pageSlideCenter);
			}
		}
		// Not Smartphone Layout
		else
		{
			// Tablet or landscape: a null reading direction is treated as left to right, with the
			// cover panel on the left and the strip filling the rest.
			if (readingDirection == ReadingDirection.LEFT_TO_RIGHT || readingDirection == null)
			{
				coverBack.layout(0, 0, coverBack.getMeasuredWidth(), coverBack.getMeasuredHeight());
				cover.layout((coverBack.getMeasuredWidth() - cover.getMeasuredWidth())/2,
						     (coverBack.getMeasuredHeight() - cover.getMeasuredHeight())/2
						     - pageSlide.getMeasuredHeight(),
						     (coverBack.getMeasuredWidth() + cover.getMeasuredWidth())/2,
						     (coverBack.getMeasuredHeight() + cover.getMeasuredHeight())/2
						     - pageSlide.getMeasuredHeight());
				pageSelector.layout(coverBack.getRight(), 0, coverBack.getRight() + pageSelector.getMeasuredWidth(), pageSelector.getMeasuredHeight());
				pageSlideShadow.layout(pageSelector.getLeft(), pageSelector.getBottom() - pageSlideShadow.getMeasuredHeight(), pageSelector.getRight(), pageSelector.getBottom());
				pageSelectorContent.layout(0, 0, pageSelectorContent.getMeasuredWidth(), pageSelectorContent.getMeasuredHeight());
				// Seek bar centred horizontally in the strip, its bottom a quarter of its height
				// above the strip bottom.
				pageSlide.layout((pageSelector.getLeft() + pageSelector.getRight() - pageSlide.getMeasuredWidth())/2, pageSelector.getBottom() - (int)(1.25f*pageSlide.getMeasuredHeight()), (pageSelector.getLeft() + pageSelector.getRight() + pageSlide.getMeasuredWidth())/2, pageSelector.getBottom() - (int)(0.25f*pageSlide.getMeasuredHeight()));
			}
			else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
			{
				// Right to left mirrors this: the cover panel is pinned to the right edge and the
				// strip spans from 0 to the panel's left.
				coverBack.layout(getMeasuredWidth() - coverBack.getMeasuredWidth(), 0, getMeasuredWidth(), coverBack.getMeasuredHeight());
				cover.layout(getMeasuredWidth() - coverBack.getMeasuredWidth() + (coverBack.getMeasuredWidth() - cover.getMeasuredWidth())/2,
						     (coverBack.getMeasuredHeight() - cover.getMeasuredHeight())/2
						     - pageSlide.getMeasuredHeight(),
						     getMeasuredWidth() - coverBack.getMeasuredWidth() + (coverBack.getMeasuredWidth() + cover.getMeasuredWidth())/2,
						     (coverBack.getMeasuredHeight() + cover.getMeasuredHeight())/2
						     - pageSlide.getMeasuredHeight());
				pageSelector.layout(0, 0, coverBack.getLeft(), pageSelector.getMeasuredHeight());
				pageSlideShadow.layout(pageSelector.getLeft(), pageSelector.getBottom() - pageSlideShadow.getMeasuredHeight(), pageSelector.getRight(), pageSelector.getBottom());
				pageSelectorContent.layout(0, 0, pageSelectorContent.getMeasuredWidth(), pageSelectorContent.getMeasuredHeight());
				pageSlide.layout((pageSelector.getLeft() + pageSelector.getRight() - pageSlide.getMeasuredWidth())/2, pageSelector.getBottom() - (int)(1.25f*pageSlide.getMeasuredHeight()), (pageSelector.getLeft() + pageSelector.getRight() + pageSlide.getMeasuredWidth())/2, pageSelector.getBottom() - (int)(0.25f*pageSlide.getMeasuredHeight()));
			}
			// The cover button is only shown in the phone portrait layout.
			if (coverSmartphone != null)
			{
				coverSmartphone.setVisibility(View.INVISIBLE);
			}
		}
		
		int thumbPosition;
		// Thumb x is mapped from progress onto the track width minus two seek-bar heights, since
		// the thumb is a square of that height. Example: width 500, height 30, max 1000, progress
		// 500 gives 500 * 440 / 1000 = 220. With max 0 progress is taken as a percentage of the
		// full width, avoiding a division by zero.
		if (pageSlide.getMax() != 0)
		{
			thumbPosition = pageSlide.getProgress() * (pageSlide.getMeasuredWidth() - pageSlide.getMeasuredHeight()*2)/pageSlide.getMax();
		}
		else
		{
			thumbPosition = pageSlide.getProgress() * pageSlide.getMeasuredWidth()/100;
		}
		int thoffset = pageSlide.getThumbOffset();
		// Converts from seek-bar coordinates to this view's coordinates.
		thumbPosition += pageSlide.getLeft() + thoffset;
		// Slide mode: the small arrow bubble is shifted left by half its width and right by half
		// its height, kept inside the right edge, and placed half its height above the seek bar.
		if (pageSelectorContent.pageGroupedBy == 1)
		{
			thumbPosition = thumbPosition - pageBulle.getMeasuredWidth()/2;
			thumbPosition = thumbPosition + pageBulle.getMeasuredHeight()/2;
			if (pageBulle.getMeasuredWidth() + thumbPosition > getMeasuredWidth())
			{
				thumbPosition = getMeasuredWidth() - pageBulle.getMeasuredWidth();
			}
			pageBulle.layout(thumbPosition, pageSlide.getTop()-pageBulle.getMeasuredHeight()*3/2, pageBulle.getMeasuredWidth() + thumbPosition, pageSlide.getTop() - pageBulle.getMeasuredHeight()/2);
			
		}
		else // pageGroupedBy == 2
		{
			// Spread mode: the bubble's left edge follows the thumb, clamped to the right edge,
			// with its bottom touching the seek bar top.
			if (pageBulle.getMeasuredWidth() + thumbPosition > getMeasuredWidth())
			{
				thumbPosition = getMeasuredWidth() - pageBulle.getMeasuredWidth();
			}
			pageBulle.layout(thumbPosition, pageSlide.getTop()-pageBulle.getMeasuredHeight(), pageBulle.getMeasuredWidth() + thumbPosition, pageSlide.getTop());
		}
		// Only the spread bubble shows page text, laid over the top part of the bubble.
		if (pageSelectorContent.pageGroupedBy == 2)
		{
			pageBulleTxt.layout(pageBulle.getLeft(), pageBulle.getTop(), pageBulle.getRight(), pageBulle.getTop() + pageBulleTxt.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Sets this view's own size first, since the cover width below is derived from
		// getMeasuredHeight.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		initializeWidgets();
		
		// Cover panel width is two thirds of this view's height, e.g. 600 px tall gives 400 px;
		// the cover image inside it is two thirds of the panel each way.
		int coverBackWidth = 2 * getMeasuredHeight()/3;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// In edit mode the cover width is taken from the available width
		if (isInEditMode())
		{
			coverBackWidth = 35 * MeasureSpec.getSize(widthMeasureSpec)/100;
		}
		
		coverBack.measure(MeasureSpec.makeMeasureSpec(coverBackWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		cover.measure(MeasureSpec.makeMeasureSpec(2*coverBackWidth/3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2*coverBack.getMeasuredHeight()/3, MeasureSpec.EXACTLY));
		
		// Phone portrait: strip and shadow take the full width because the cover panel is laid out
		// off screen.
		if (!MainActivity.DEVICE_IS_A_TABLET && getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			// Seek bar height is 3% of the screen height, clamped to between 0.15 and 0.25 inch.
			int slideHeight = ((FCReadActivity)getContext()).displayMetrics.heightPixels * 3/100;
			// pageSelector is measured further down, so this reads its height from the previous
			// measure pass.
			int buttonSize = pageSelector.getMeasuredHeight()*11/100;
			
			if(slideHeight > ((FCReadActivity) getContext()).getPixelHeightForInch(0.25f))
		   	{
		   		slideHeight = ((FCReadActivity) getContext()).getPixelHeightForInch(0.25f);
		   	}
			else if (slideHeight < ((FCReadActivity) getContext()).getPixelHeightForInch(0.15f))
			{
				slideHeight = ((FCReadActivity) getContext()).getPixelHeightForInch(0.15f);
			}
			
			if (coverSmartphone != null)
			{
				coverSmartphone.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
			}
			pageSelector.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
			pageSlideShadow.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight()/3, MeasureSpec.EXACTLY));
			// Seek bar is 98% of the strip width less two button slots, matching the offset used
			// in onLayout.
			pageSlide.measure(MeasureSpec.makeMeasureSpec(pageSelector.getMeasuredWidth()*98/100 - buttonSize*2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(slideHeight, MeasureSpec.EXACTLY));
		}
		else
		{
			int slideHeight = ((FCReadActivity)getContext()).displayMetrics.heightPixels * 3/100;
			   if(slideHeight > ((FCReadActivity) getContext()).getPixelHeightForInch(0.25f))
			   {
				   slideHeight = ((FCReadActivity) getContext()).getPixelHeightForInch(0.25f);
			   }
				else if (slideHeight < ((FCReadActivity) getContext()).getPixelHeightForInch(0.15f))
				{
					slideHeight = ((FCReadActivity) getContext()).getPixelHeightForInch(0.15f);
				}
			// Otherwise the strip and shadow share the width left beside the cover panel.
			pageSelector.measure(MeasureSpec.makeMeasureSpec(widthSize - coverBackWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			pageSlideShadow.measure(MeasureSpec.makeMeasureSpec(widthSize - coverBackWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight()/3, MeasureSpec.EXACTLY));
			pageSlide.measure(MeasureSpec.makeMeasureSpec(pageSelector.getMeasuredWidth()*98/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(slideHeight, MeasureSpec.EXACTLY));
		}
		// Spread bubble: 0.25 inch tall with a 118:74 width ratio (74 px tall gives 118 px wide);
		// its text fills 80% of that height with a font 40% of the text height.
		if (pageSelectorContent.pageGroupedBy == 2)
		{
			int bulleHeight = ((FCReadActivity) getContext()).getPixelHeightForInch(0.25f);
			int bulleWidth = (118 * bulleHeight)/74;
			pageBulle.measure(MeasureSpec.makeMeasureSpec(bulleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bulleHeight, MeasureSpec.EXACTLY));
			pageBulleTxt.measure(MeasureSpec.makeMeasureSpec(bulleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bulleHeight*80/100, MeasureSpec.EXACTLY));
			pageBulleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, pageBulleTxt.getMeasuredHeight() * 0.4f);
		}
		else
		{
			// Slide-mode arrow bubble: 0.10 inch tall, 110:26 ratio, and no text.
			int bulleHeight = ((FCReadActivity) getContext()).getPixelHeightForInch(0.10f);
			int bulleWidth = (110 * bulleHeight)/26;
			pageBulle.measure(MeasureSpec.makeMeasureSpec(bulleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bulleHeight, MeasureSpec.EXACTLY));
		}
		
		// Keeps the visible centre fixed when the strip width changes, so the centre uses the old
		// parentWidth before it is replaced. Example: scroll 300 with old width 800 gives centre
		// 700; a new width of 600 scrolls to 400.
		int pageSelectorCenter = pageSelector.getScrollX() + pageSelectorContent.parentWidth/2;
		pageSelectorContent.parentWidth = pageSelector.getMeasuredWidth();
		pageSelector.scrollTo(pageSelectorCenter - pageSelectorContent.parentWidth/2, pageSelector.getScrollY());
		// Keeps the thumb at the same fraction of the track after the range becomes the overflow
		// width. With an old max of 0 the progress is 0 too, the ratio is NaN, and the int cast
		// below turns the new progress into 0.
		float slidePercent = (float)pageSlide.getProgress()/pageSlide.getMax();
		pageSlide.setMax(pageSelectorContent.contentWidth - pageSelectorContent.parentWidth);
		pageSlide.setProgress((int) (pageSlide.getMax() * slidePercent));
		
		// Thumb and track bitmaps depend on the seek bar's measured size, so they are rebuilt on
		// every measure.
		setPageSlideThumb();
	}
	
	private void setPageSlideThumb()
	{
		// Thumb is the button image scaled to a square as tall as the seek bar, which is the size
		// onLayout assumes when mapping progress to x.
		Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.seek_bar_button);
		Bitmap thumbScaled = Bitmap.createScaledBitmap(thumb, pageSlide.getMeasuredHeight(), pageSlide.getMeasuredHeight(), true);
		BitmapDrawable thumbDrawable = new BitmapDrawable(getContext().getResources(), thumbScaled);
		pageSlide.setThumb(thumbDrawable);
		
		// The track is a three-slice stretch: the source is scaled to a third of the seek-bar
		// height, its leftmost and rightmost square slices are drawn unchanged as end caps, and
		// the middle is stretched between them.
		int progressHeight = pageSlide.getMeasuredHeight()/3;
		Bitmap progressBmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.seek_bar_progress);
		Bitmap progressBmpScaled = Bitmap.createScaledBitmap(progressBmp, progressBmp.getWidth()*progressHeight/progressBmp.getHeight(), progressHeight, true);
		Bitmap progressToShow = Bitmap.createBitmap(pageSlide.getMeasuredWidth(), progressHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(progressToShow);
		Paint paint = new Paint();
		// Both ends are inset by half the seek-bar height, so the track starts and ends half a
		// thumb width inside the seek bar.
		canvas.drawBitmap(progressBmpScaled, new Rect(0,0,progressHeight,progressHeight), new Rect(pageSlide.getMeasuredHeight()/2, 0, pageSlide.getMeasuredHeight()/2 + progressHeight, progressHeight), paint);
		canvas.drawBitmap(progressBmpScaled, new Rect(progressBmpScaled.getWidth()-progressHeight,0,progressBmpScaled.getWidth(),progressHeight), new Rect(pageSlide.getMeasuredWidth()-pageSlide.getMeasuredHeight()/2-progressHeight, 0, pageSlide.getMeasuredWidth()-pageSlide.getMeasuredHeight()/2, progressHeight), paint);
		canvas.drawBitmap(progressBmpScaled, new Rect(progressHeight,0,progressBmpScaled.getWidth()-progressHeight,progressHeight), new Rect(pageSlide.getMeasuredHeight()/2 + progressHeight, 0, pageSlide.getMeasuredWidth()-pageSlide.getMeasuredHeight()/2-progressHeight, progressHeight), paint);
		
		BitmapDrawable progressDrawable = new BitmapDrawable(getContext().getResources(), progressToShow);
		// Centred so the thin track sits in the middle of the taller seek bar.
		progressDrawable.setGravity(Gravity.CENTER);
		pageSlide.setProgressDrawable(progressDrawable);
	}
	
	private void measurePageNavEntry()
	{
		// Entries take the cover's width and the mini thumbnail's aspect; if that makes them
		// taller than the cover, the height is capped and the width recomputed from the aspect.
		pageNavEntryW = cover.getMeasuredWidth();
		pageNavEntryH = (pageNavEntryW * miniThumbH) / miniThumbW;
        // Entry must fit in the cover height
        if (pageNavEntryH > cover.getMeasuredHeight())
        {
            pageNavEntryH = cover.getMeasuredHeight();
            pageNavEntryW = (pageNavEntryH * miniThumbW)/miniThumbH;
        }
        
        // The gap is a quarter of an entry width for single pages and half for spreads. The strip
        // holds numberOfPages - 1 entries: single pages get a leading gap plus one after each,
        // spreads one per group, e.g. 10 pages gives 0 + 1 + 4 = 5 gaps and, with 100 px entries,
        // 9 * 100 + 5 * 50 = 1150 px.
        pageSeparatorW = (pageGroupedBy *pageNavEntryW)/4;
        float separations;
        if(pageGroupedBy == 1)
        {
        	separations = numberOfPages;
        }
        else
        {
        	separations = numberOfPages%2 + 1 + (numberOfPages - 1)/2;
        }
        float pageNavWidth =  (numberOfPages - 1) * pageNavEntryW + pageSeparatorW * separations;
		
		float pageNavHeight;
		// In slide mode with a scheme the content holds the longest column plus one extra entry
		// height; otherwise it holds a single row.
		if (slideMode && pageSelectorContent.readerController.get().mzFile.pageNavScheme != null && pageSelectorContent.readerController.get().mzFile.pageNavScheme.size() > 0)
		{
			int maxSlideInColumns = 0;
			for (int i = 0; i < numberOfPages; i++)
			{
				if (pageSelectorContent.readerController.get().mzFile.pageNavScheme.get(i).size() > maxSlideInColumns)
				{
					maxSlideInColumns = pageSelectorContent.readerController.get().mzFile.pageNavScheme.get(i).size();
				}
			}
			pageNavHeight = (maxSlideInColumns + 1) * pageNavEntryH;
		}
		else
		{
			pageNavHeight = pageNavEntryH;
		}
		// A tenth of the strip height is added as margin, and the content is never shorter than
		// the strip.
		pageNavHeight += pageSelector.getMeasuredHeight()/10;
        if (pageNavHeight < pageSelector.getMeasuredHeight())
        {
            pageNavHeight = pageSelector.getMeasuredHeight();
        }
        
        // contentWidth sets the seek bar's range in the next onMeasure.
        pageSelectorContent.contentWidth = (int) pageNavWidth;
        pageSelectorContent.contentHeight = (int) pageNavHeight;
	}
	
	private void pageMeasureAndLayout (ImageView pageView, int currentX, int coverCenter)
	{
		pageView.measure(MeasureSpec.makeMeasureSpec((int)pageNavEntryW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)pageNavEntryH, MeasureSpec.EXACTLY));
		// Entry is vertically centred on coverCenter, but its top never goes above 0.15 inch.
		int pageY = (int)(coverCenter - pageNavEntryH/2);
		int minY = ((FCReadActivity) getContext()).getPixelHeightForInch(0.15f);
		if (pageY < minY)
		{
			pageY = minY;
		}
		pageView.layout(currentX , pageY, (int)(currentX + pageNavEntryW), (int)(pageY + pageNavEntryH));
	}
	
	private void slideMeasureAndLayout (ImageView slideView, ImageView pageView, int j)
	{
		slideView.measure(MeasureSpec.makeMeasureSpec((int)pageNavEntryW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)pageNavEntryH, MeasureSpec.EXACTLY));
		// Row j of a slide column sits directly under the page entry, j entry heights below its
		// top; row 0 is the page entry itself.
		slideView.layout(pageView.getLeft(), (int) (pageView.getTop()  + j * pageNavEntryH), pageView.getRight(), (int)(pageView.getTop() + (j+1) * pageNavEntryH));
	}
	
	private void slideNumLabelMeasureAndLayout (TextView pageLabel, int i, int labelHeight, ImageView slideView)
	{
		// Slide-mode label: the number with a leading space, bottom-aligned in the gap to the
		// right of the view and as wide as that gap.
		pageLabel.setText(String.format(" %d", i));
		pageLabel.measure(MeasureSpec.makeMeasureSpec((int)pageSeparatorW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
		pageLabel.layout(slideView.getRight(), slideView.getBottom() - labelHeight, slideView.getRight() + (int)pageSeparatorW, slideView.getBottom());
		pageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, pageLabel.getMeasuredHeight() * 0.45f);
	}
	
	private void pageNumLabelMeasureAndLayout (TextView pageLabel, int i, int labelHeight, ImageView pageView, int currentX)
	{
		// Spread label: i is the odd index of a spread's first view and currentX is that view's
		// right edge, so an inner label spans two entries from currentX - entry width. Example
		// left to right, i = 1: 2 - 3; right to left with 10 pages: 9 - 8. Index 0 or
		// numberOfPages - 1 gets a one-entry label with one number.
		if (i > 0 && i < numberOfPages - 1)
		{
			if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
			{
				pageLabel.setText(String.format("%d - %d", i+1, i+2));
			}
			else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
			{
				pageLabel.setText(String.format("%d - %d", numberOfPages - i, numberOfPages - i - 1));
			}
			pageLabel.measure(MeasureSpec.makeMeasureSpec((int)pageNavEntryW*2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
			pageLabel.layout((int) (currentX - pageNavEntryW), pageView.getBottom(), (int) (currentX +  pageNavEntryW), pageView.getBottom() + pageLabel.getMeasuredHeight());
		}
		else
		{
			if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
			{
				pageLabel.setText(String.format("%d",i+1));
			}
			else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
			{
				pageLabel.setText(String.format("%d", numberOfPages - i));
			}
			pageLabel.measure(MeasureSpec.makeMeasureSpec((int)pageNavEntryW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
			pageLabel.layout((int) (currentX - pageNavEntryW), pageView.getBottom(), currentX, pageView.getBottom() + pageLabel.getMeasuredHeight());
		}
		pageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, pageLabel.getMeasuredHeight() * 0.6f);
	}
	
	public void orientationChanged()
	{
		// Recomputes entry and gap sizes for the new cover size and re-places the views built by
		// preparePageSelector, walking them in list order without creating any.
		measurePageNavEntry();
		
        // On Layout
        int currentX = (int)pageSeparatorW;
        int coverCenter = (cover.getTop() + cover.getBottom())/2;
        if (hasPageNav)
        {
        	// With a navigation scheme the top row is centred one gap plus half an entry from the
        	// top instead of on the cover, leaving room for the slide columns below.
        	coverCenter = (int)(pageSeparatorW + pageNavEntryH/2);
        }
        pageSelectorContent.pageWidth = (int) pageNavEntryW;
        pageSelectorContent.pageHeight = (int) pageNavEntryH;
        pageSelectorContent.pageGroupedBy = pageGroupedBy;
        pageSelectorContent.pageSeparator = (int) pageSeparatorW;
        
        // Slide mode uses the arrow image for the bubble.
        if (pageSelectorContent.pageGroupedBy != 2)
        {
        	pageBulle.setImageResource(R.drawable.chemin_de_fer_icon_fleche);
        }
        
        int labelHeight;
        // Label height is at least 0.2 inch, or a fifteenth of the strip height in landscape and a
        // twentieth in portrait.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	labelHeight = Math.max(((FCReadActivity) getContext()).getPixelHeightForInch(0.2f), pageSelector.getMeasuredHeight()/15);
        }
        else
        {
        	labelHeight = Math.max(((FCReadActivity) getContext()).getPixelHeightForInch(0.2f), pageSelector.getMeasuredHeight()/20);
        }
        int pageNum = 2;
        int i = 1;
        int indexOffset = 1;
        int stopPage = numberOfPages;
        // indexOffset maps loop index i to the list index in pages and labels; it is 0 only when
        // the loop starts at 0.
        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT && numberOfPages % 2 == 0)
        {
        	i = 0;
        	indexOffset = 0;
        	stopPage = numberOfPages - 1;
        }
        for (; i < stopPage; i++)
        {
        	ImageView pageView = pageSelectorContent.pages.get(i - indexOffset);
        	pageMeasureAndLayout(pageView, currentX, coverCenter);
	        
	        if (pageGroupedBy == 1)
	        {
	        	TextView pageLabel = pageSelectorContent.labels.get(i - indexOffset);
				slideNumLabelMeasureAndLayout(pageLabel, pageNum, labelHeight, pageView);
	        	pageNum++;
	        	
	        	// Nav View
	        	int column = (readingDirection == ReadingDirection.RIGHT_TO_LEFT) ? numberOfPages - 1 - (i - indexOffset) : i;
	        	// Only columns with more than one scheme entry have slide views to move.
	        	if(hasPageNav && pageSelectorContent.readerController.get().mzFile.pageNavScheme.get(column).size() > 1)
	        	{
		        	ArrayList<ImageView> slideArray = pageSelectorContent.slides.get(column);
		        	int j_end = slideArray.size();
	        		for (int j = 1; j < j_end; j++)
	        		{
	        			ImageView slideView = slideArray.get(j);
	    				slideMeasureAndLayout(slideView, pageView, j);
	    				TextView slideLabel = pageSelectorContent.slidesLabels.get(column).get(j-1);
	    				slideNumLabelMeasureAndLayout(slideLabel, pageNum, labelHeight, slideView);
	    				pageNum++;
	        		}
	        	}
	        	currentX += pageNavEntryW + pageSeparatorW;
	        }
	        else
	        {
	        	currentX += pageNavEntryW;
	            // Spread mode: a gap follows each even index and a label follows each odd one;
	            // labels hold one entry per spread, hence i / 2.
	            if ((i & 1) != 1)
	            {
	            	currentX += pageSeparatorW;
	            }
	            else
	            {
	            	TextView pageLabel = pageSelectorContent.labels.get(i/2);
	            	pageNumLabelMeasureAndLayout(pageLabel, i, labelHeight, pageView, currentX);
	            }
	        }
        }
	}
	
	public void preparePageSelector(WeakReference<MozzoReaderController> controller, boolean slideMode)
	{
		// Runs once; later calls do nothing. In edit mode, or when the controller is gone, nothing
		// is built, yet initialized is still set.
		if (!initialized)
		{
			ImageView pageView;
			this.slideMode = slideMode;
			
			MozzoReaderController readerController = null;
			if (!isInEditMode()) {
				readerController = controller.get();
			}
			if(readerController != null)
			{
				// The content view keeps its own weak reference, which setCurrentPage and the
				// click listener read through get() without a null check.
				pageSelectorContent.readerController = new WeakReference<MozzoReaderController>(readerController);
				
				readingDirection = readerController.mzFile.readingDirection;
	
				// Get Cover Size
				try {
					// The bitmap manager is pointed at this file before page 0's mini thumbnail is
					// loaded; that thumbnail gives the entry aspect and the cover image.
					MozzoBitmapManager.instance.mzFile = readerController.mzFile;
					MozzoBitmap bmp = readerController.mzFile.getPage(0).getMiniThumb();
					if(bmp != null)
					{
						miniThumbW = bmp.width;
						miniThumbH = bmp.height;
						cover.setImageBitmap(bmp.bmp);
						bmp.lock = false;
					}
				} catch (IOException e) {
				}
	
	        // Page grouping: one entry per slide, or two-page spreads
	        pageGroupedBy = slideMode ? 1 : 2;
	
	        // Get Number of Pages
	        if(readerController.mzFile.pageNavScheme != null &&
	           readerController.mzFile.pageNavScheme.size() > 0)
			{
	        	// With a scheme each column becomes one strip position, and
	        	// numberOfPagesWithPageNav counts every page across columns.
	        	numberOfPages = readerController.mzFile.pageNavScheme.size();
	        	hasPageNav = true;
	        	isExperience = true;
	        	numberOfPagesWithPageNav = 0;
	        	for (int i = 0; i < numberOfPages; i++)
	        	{
	        		numberOfPagesWithPageNav += readerController.mzFile.pageNavScheme.get(i).size();
	        	}
			}
	        else
	        {
	            numberOfPages = readerController.mzFile.nbPages;
	        }
	        // Sizes depend on numberOfPages and pageGroupedBy, so this must follow the lines
	        // above; it also reads the cover's measured size.
	        measurePageNavEntry();
	        
	        // On Layout
	        int currentX = (int)pageSeparatorW;
	        int coverCenter = (cover.getTop() + cover.getBottom())/2;
	        if (hasPageNav)
	        {
	        	coverCenter = (int)(pageSeparatorW + pageNavEntryH/2);
	        }
	        pageSelectorContent.pageWidth = (int) pageNavEntryW;
	        pageSelectorContent.pageHeight = (int) pageNavEntryH;
	        pageSelectorContent.pageGroupedBy = pageGroupedBy;
	        pageSelectorContent.pageSeparator = (int) pageSeparatorW;
	        
	        if (pageSelectorContent.pageGroupedBy != 2)
	        {
	        	pageBulle.setImageResource(R.drawable.chemin_de_fer_icon_fleche);
	        }
	        
	        int labelHeight;
	        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	        {
	        	labelHeight = Math.max(((FCReadActivity) getContext()).getPixelHeightForInch(0.2f), pageSelector.getMeasuredHeight()/15);
	        }
	        else
	        {
	        	labelHeight = Math.max(((FCReadActivity) getContext()).getPixelHeightForInch(0.2f), pageSelector.getMeasuredHeight()/20);
	        }
	        // Left to right, numbering starts at 2 because index 0, shown as the cover, gets no
	        // entry. Right to left, in slide mode or with an even count in spread mode, the loop
	        // runs from 0 and stops one early, and labels count down from the total. Each path
	        // builds numberOfPages - 1 entries.
	        int pageNum = 2;
	        int i = 1;
	        int stopPage = numberOfPages;
	        if (readingDirection == ReadingDirection.RIGHT_TO_LEFT && ((numberOfPages % 2 == 0 && pageGroupedBy == 2) || pageGroupedBy == 1))
	        {
	        	i = 0;
	        	stopPage = numberOfPages - 1;
	    		if (hasPageNav)
	    			pageNum = numberOfPagesWithPageNav;
	    		else
	    			pageNum = numberOfPages;
	        }
	        for (; i < stopPage; i++)
	        {
	        	pageView = new FCTintableImage(getContext());
		        pageMeasureAndLayout(pageView, currentX, coverCenter);
		        
		        if (pageGroupedBy == 1)
		        {
		        	int numberPageInColumn = 1;
		        	OpenSansTextView pageLabel = new OpenSansTextView(getContext());
		        	// Left to right, the top entry takes pageNum and each slide below takes the
		        	// next number: column sizes 1, 3, 1 give 2 for the middle column, slides 3 and
		        	// 4, then 5.
		        	if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
		        	{
		        		if (hasPageNav)
		        			numberPageInColumn = readerController.mzFile.pageNavScheme.get(i).size();
		        		slideNumLabelMeasureAndLayout(pageLabel, pageNum, labelHeight, pageView);
		        	}
		        	else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
		        	{
		        		// Right to left, column stopPage - i sits at position i, so the first
		        		// entry is the last column; its top label is pageNum - size + 1, and
		        		// pageNum then drops by the size. Sizes 1, 3, 1 give 5, then 2 with slides
		        		// 3 and 4.
		        		if (hasPageNav)
		        			numberPageInColumn = readerController.mzFile.pageNavScheme.get(stopPage - i).size();
		        		slideNumLabelMeasureAndLayout(pageLabel, pageNum - numberPageInColumn + 1, labelHeight, pageView);
		        	}
		        	pageLabel.setTextColor(0xFFB4B4B4);
		        	pageLabel.setGravity(Gravity.START | Gravity.BOTTOM);
		        	pageSelectorContent.labels.add(pageLabel);
		        	pageSelectorContent.addView(pageLabel);
		        	
		        	// Nav View
		        	if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
		        		pageNum++;
		        	if(hasPageNav)
		        	{
		        		if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
		        		{
		        			if (readerController.mzFile.pageNavScheme.get(i).size() > 1) {
			        			ArrayList<ImageView> slideArray = new ArrayList<ImageView>();
			        			ArrayList<OpenSansTextView> slideLabelsArray = new ArrayList<OpenSansTextView>();
			        			// Slide views and labels are stored under the column number, which
			        			// the click listener and orientationChanged look up.
			        			pageSelectorContent.slides.put(i, slideArray);
			        			pageSelectorContent.slidesLabels.put(i, slideLabelsArray);
			        			int j_end = readerController.mzFile.pageNavScheme.get(i).size();
			        			for (int j = 1; j < j_end; j++)
			        			{
			        				ImageView slideView = new FCTintableImage(getContext());
			        				slideMeasureAndLayout(slideView, pageView, j);
			        				slideView.setOnClickListener(pageSelected);
			        				slideArray.add(slideView);
			        				pageSelectorContent.addView(slideView);
			        				
			        				OpenSansTextView slidePageLabel = new OpenSansTextView(getContext());
			        				slideNumLabelMeasureAndLayout(slidePageLabel, pageNum, labelHeight, slideView);
			        				slidePageLabel.setTextColor(0xFFB4B4B4);
			        				slidePageLabel.setGravity(Gravity.START | Gravity.BOTTOM);
			        				slideLabelsArray.add(slidePageLabel);
			        				pageSelectorContent.addView(slidePageLabel);
			        				
			        				pageNum++;
			        			}
			        		} 
		        		}
		        		else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
		        		{
		        			if (readerController.mzFile.pageNavScheme.get(stopPage - i).size() > 1)
		        			{
		        				ArrayList<ImageView> slideArray = new ArrayList<ImageView>();
		        				ArrayList<OpenSansTextView> slideLabelsArray = new ArrayList<OpenSansTextView>();
		        				pageSelectorContent.slides.put(stopPage - i, slideArray);
		        				pageSelectorContent.slidesLabels.put(stopPage - i, slideLabelsArray);
		        				int j_end = readerController.mzFile.pageNavScheme.get(stopPage - i).size();
		        				for (int j = 1; j < j_end; j++)
		        				{
		        					ImageView slideView = new FCTintableImage(getContext());
		        					slideMeasureAndLayout(slideView, pageView, j);
		        					slideView.setOnClickListener(pageSelected);
		        					slideArray.add(slideView);
		        					pageSelectorContent.addView(slideView);
		        					
		        					OpenSansTextView slidePageLabel = new OpenSansTextView(getContext());
		        					// Slide j of a right-to-left column gets pageNum - size + j +
		        					// 1, counting up from the column's top label.
		        					slideNumLabelMeasureAndLayout(slidePageLabel, pageNum - numberPageInColumn + j + 1, labelHeight, slideView);
		        					slidePageLabel.setTextColor(0xFFB4B4B4);
		        					slidePageLabel.setGravity(Gravity.START | Gravity.BOTTOM);
		        					slideLabelsArray.add(slidePageLabel);
		        					pageSelectorContent.addView(slidePageLabel);
		        				}
		        			}
		        		}
		        	}
		        	if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
		        		pageNum -= numberPageInColumn;
		        	currentX += pageNavEntryW + pageSeparatorW;
		        }
		        else
		        {
		        	currentX += pageNavEntryW;
		            // Spread mode: a gap follows each even index and a centred label follows each
		            // odd one, so views 1 and 2, 3 and 4 and so on are drawn as touching pairs.
		            if ((i & 1) != 1)
		            {
		            	currentX += pageSeparatorW;
		            }
		            else
		            {
		            	OpenSansTextView pageLabel = new OpenSansTextView(getContext());
		            	pageNumLabelMeasureAndLayout(pageLabel, i, labelHeight, pageView, currentX);
		            	pageLabel.setTextColor(0xFFB4B4B4);
		            	pageLabel.setGravity(Gravity.CENTER);
		            	pageSelectorContent.addView(pageLabel);
		            	pageSelectorContent.labels.add(pageLabel);
		            }
		        }
		        // Each entry selects its page on click; its index in pages is what the listener
		        // turns back into a page number.
		        pageView.setOnClickListener(pageSelected);
		        pageSelectorContent.pages.add(pageView);
		        pageSelectorContent.addView(pageView);
		        
	        }
			}
			if (pageSelector != null)
			{
				pageSelector.listener = pageSelectorContent;
			}
			
	        initialized = true;
		}
	}
	
	public void setCurrentPage()
	{
		int pageNum;
		int pageX = 0;
		
		// Slide mode: the current page becomes a column through getColumnForPage minus one when
		// there is a scheme, is mirrored for right to left, and pageX is the centre of that entry
		// with a stride of entry width plus gap.
		if (pageSelectorContent.pageGroupedBy == 1)
		{
			pageNum = pageSelectorContent.readerController.get().getCurrentPage();
			if(pageSelectorContent.readerController.get().mzFile.pageNavScheme != null &&
					pageSelectorContent.readerController.get().mzFile.pageNavScheme.size() > 0)
			{
				pageNum = pageSelectorContent.readerController.get().mzFile.getColumnForPage(pageNum) - 1;
			}
			if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
				pageNum = pageSelectorContent.pages.size() - pageNum;
            pageX = (pageSelectorContent.pageWidth + pageSelectorContent.pageSeparator)*pageNum + pageSelectorContent.pageWidth/2;
		}
		else
		{
			// Spread mode rounds to the odd page starting a spread: page 4 gives (3 / 2) * 2 + 1 =
			// 3, and page 0 gives 1 because -1 / 2 truncates to 0. pageX is pageNum / 2 strides of
			// two entries plus a gap, plus one entry width.
			pageNum = Math.max(0,((pageSelectorContent.readerController.get().getCurrentPage() - 1)/2)*2 + 1);
			if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
			{
				pageX = (pageSelectorContent.pageSeparator + 2 * pageSelectorContent.pageWidth) * (pageNum/2) + pageSelectorContent.pageWidth;
			}
			else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
			{
				pageX = (pageSelectorContent.pageSeparator + 2 * pageSelectorContent.pageWidth) * ((pageSelectorContent.pages.size() - pageNum)/2) + pageSelectorContent.pageWidth;
			}
		}
		
		// Scrolls so pageX is centred, never below 0, then moves the thumb to match and passes the
		// same offset to the content view's onScrollChanged.
		pageSelector.scrollTo(Math.max(0,pageX - pageSelector.getMeasuredWidth()/2), 0);
		pageSlide.setProgress(pageSelector.getScrollX());
		pageSelectorContent.onScrollChanged(Math.max(0,pageX - pageSelector.getMeasuredWidth()/2), 0);
	}
	
	private void showBulleAnimation()
	{
		// Posted, so the work runs later on this view's message queue.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				lastTimeBulleShown = System.currentTimeMillis();
				// Fades in only when no shown bubble is recorded, so repeated calls during a drag
				// keep it visible without restarting the fade.
				if (bulleAnimation == null)
				{
				    pageBulle.setVisibility(View.VISIBLE);
				    if (pageSelectorContent.pageGroupedBy == 2)
					{
						pageBulleTxt.setVisibility(View.VISIBLE);
					}
				    bulleAnimation = new AlphaAnimation(0f, 1f);
				    bulleAnimation.setFillBefore(true);
				    bulleAnimation.setFillEnabled(true);
				    bulleAnimation.setFillAfter(true);
				    bulleAnimation.setDuration(500);
				    pageBulle.startAnimation(bulleAnimation);
				    if (pageSelectorContent.pageGroupedBy == 2)
					{
						pageBulleTxt.startAnimation(bulleAnimation);
					}
				}
				// Every call schedules a check 1500 ms later; each check hides the bubble only if
				// no later call has refreshed lastTimeBulleShown, so it fades out over 500 ms
				// about 1.5 s after the last scroll.
				pageBulle.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (System.currentTimeMillis() - lastTimeBulleShown >= 1500)
						{
							AlphaAnimation bulleAnimationHide = new AlphaAnimation(1f, 0f);
							bulleAnimationHide.setDuration(500);
							bulleAnimationHide.setAnimationListener(new Animation.AnimationListener()
							{
								@Override
								public void onAnimationStart(Animation animation){}
								
								@Override
								public void onAnimationRepeat(Animation animation){}
								
								@Override
								public void onAnimationEnd(Animation animation)
								{
									// Visibility is reset only once the fade-out finishes.
									pageBulle.setVisibility(View.INVISIBLE);
									if (pageSelectorContent.pageGroupedBy == 2)
									{
										pageBulleTxt.setVisibility(View.INVISIBLE);
									}
								}
							});
							pageBulle.startAnimation(bulleAnimationHide);
							if (pageSelectorContent.pageGroupedBy == 2)
							{
								pageBulleTxt.startAnimation(bulleAnimationHide);
							}
							// Cleared as the fade-out starts, so a call arriving during it starts
							// a fresh fade-in.
							bulleAnimation = null;
						}
					}
				}, 1500);
			}
		});
	}
	
	public void updateScroll()
	{
		// Mirrors the strip's scroll into the seek bar, which fires the change listener with the
		// same offset, then shows the bubble.
		pageSlide.setProgress(pageSelector.getScrollX());
		showBulleAnimation();
		if (pageSelectorContent.pageGroupedBy == 2)
		{
			int pageNum;
			if (readingDirection == ReadingDirection.LEFT_TO_RIGHT)
			{
				// Left to right: the progress fraction is scaled to the entry count, offset by 2,
				// rounded down to even with & ~1, then clamped to 2..pages.size(). Example: 9
				// entries at half progress gives 4.5 + 2 = 6.5, so 6 and the text 6 - 7.
				pageNum = ((int) ((float)pageSelectorContent.pages.size()*pageSlide.getProgress()/pageSlide.getMax() + 2)) & ~1;
				pageNum = Math.min(Math.max(2,pageNum), pageSelectorContent.pages.size());
				if (pageNum <= pageSelectorContent.pages.size())
				{
		        	pageBulleTxt.setText(String.format("%d - %d", pageNum, pageNum + 1));
				}
				else
				{
					pageBulleTxt.setText(String.format("%d", pageNum));
				}
			}
			else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
			{
				int nbPage = pageSelectorContent.pages.size();
				// Right to left uses the same fraction without the offset and counts from the
				// other end: 9 entries at half progress give 4, so 7 - 6.
				pageNum = ((int) ((float)nbPage*pageSlide.getProgress()/pageSlide.getMax())) & ~1;
				pageNum = Math.min(Math.max(2,pageNum), pageSelectorContent.pages.size());
				if (pageNum <= pageSelectorContent.pages.size())
				{
		        	pageBulleTxt.setText(String.format("%d - %d", nbPage-pageNum + 2, nbPage-pageNum + 1));
				}
				else
				{
					pageBulleTxt.setText(String.format("%d", nbPage-pageNum));
				}
			}
		}
		// Relayout moves the bubble to the new thumb position computed in onLayout.
		requestLayout();
	}
	
	private OnClickListener pageSelected = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{			
			// The cover, or its phone button, always opens page 0.
			if (v == cover || v== coverSmartphone)
			{
				pageSelectorContent.readerController.get().goToPage(0, false);
				menuView.closeMenu();
			}
			else
			{
				int pageIndex = -1;
				// pages[0] is the second page, so left to right adds 1; right to left counts from
				// the end. With a scheme that number is a column, and getPageInScheme(0, column)
				// turns it into the column's top page.
				if (pageSelectorContent.pages.contains(v))
				{
					if(readingDirection == ReadingDirection.LEFT_TO_RIGHT)
					{
						pageIndex = pageSelectorContent.pages.indexOf(v) + 1;
					}
					else if (readingDirection == ReadingDirection.RIGHT_TO_LEFT)
					{
						pageIndex = pageSelectorContent.pages.indexOf(v);
						pageIndex = pageSelectorContent.pages.size() - pageIndex;
					}
					if (isExperience)
					{
						pageIndex = pageSelectorContent.readerController.get().mzFile.getPageInScheme(0, pageIndex);
					}
				}
				else if (isExperience)
		        {
					// Otherwise a slide was clicked: each stored column is searched, and the
					// slide's list index plus 1 is its row, since row 0 is the page entry and has
					// no slide view.
					int i_end = pageSelectorContent.slides.size();
		        	for (int i = 0; i < i_end; i++)
		        	{
		        		int columnIndex = pageSelectorContent.slides.keyAt(i);
		                ArrayList<ImageView> currentColumn = pageSelectorContent.slides.get(columnIndex);
		                if (currentColumn.contains(v))
		                {
		                	int rowIndex = currentColumn.indexOf(v);
		                	pageIndex = pageSelectorContent.readerController.get().mzFile.getPageInScheme(rowIndex+1, columnIndex);
		                	break;
		                }
		        	}
		        }
				// pageIndex stays -1 when the view is in neither list, and nothing happens.
				if (pageIndex >= 0)
				{
					// Update Page
					pageSelectorContent.readerController.get().goToPage(pageIndex, false);
					menuView.closeMenu();
				}
			}
		}
	};
}
