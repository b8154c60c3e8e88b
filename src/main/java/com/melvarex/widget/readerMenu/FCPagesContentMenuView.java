/*
 * A ViewGroup that holds page thumbnail ImageViews and extra slide thumbnails per page. Measure
 * always forces its size to exactly contentWidth by contentHeight. As a TwoDScrollViewListener, on
 * each scroll it works out which pages lie near the visible area and fills them with mini
 * thumbnails from the reader controller's file. It maps a view index to a page number by reading
 * direction, and through the navigation scheme when one is present, then calls updateScroll on the
 * parent FCPagesMenuView. The two canScroll methods report whether any page or slide view overlaps
 * the half of the viewport lying toward the move. onLayout is empty, so this class never positions
 * its children itself.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.widget.OpenSansTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class FCPagesContentMenuView extends ViewGroup implements TwoDScrollViewListener
{

	// the width of the parent
	public int parentWidth;
	/**
	 * This view receives updateScroll after every scroll that has a live controller.
	 */
	public FCPagesMenuView parentView;
	public int contentWidth;
	public int contentHeight;
	/**
	 * Indexed by view position; right-to-left issues show page pages.size() minus i at position i.
	 */
	public ArrayList<ImageView> pages = new ArrayList<ImageView>();
	public ArrayList<TextView> labels = new ArrayList<TextView>();
	/**
	 * onScrollChanged looks up this map by the same page number it uses for the main thumbnail.
	 */
	public SparseArray<ArrayList<ImageView>> slides = new SparseArray<ArrayList<ImageView>>();
	public SparseArray<ArrayList<OpenSansTextView>> slidesLabels = new SparseArray<ArrayList<OpenSansTextView>>();
	public int pageSeparator;
	public int pageWidth;
	public int pageHeight;
	/**
	 * The number of pages per group; the scroll position is divided by one group's width plus a
	 * separator.
	 */
	public int pageGroupedBy;
	// the reader controller
	public WeakReference<MozzoReaderController> readerController;

	public FCPagesContentMenuView(Context context)
	{
		super(context);
	}

	public FCPagesContentMenuView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FCPagesContentMenuView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int bottom)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The measure specs passed in by the parent are ignored.
		super.onMeasure(
		        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
		        MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
	}

	@Override
	public void onScrollChanged(int l, int t)
	{
		// readerController must be set before any scroll; once the controller has been collected,
		// nothing is loaded and the parent is not updated.
		MozzoReaderController ctrl = readerController.get();
		if (ctrl != null)
		{
			// For example, with pageSeparator 10, pageWidth 100, pageGroupedBy 2 and l equal to
			// 430, the result is 420 / 210 = 2. That gives firstIndex 4; with parentWidth 800,
			// pagesByScreen is 800 / 110 + 2 = 9.
			int firstPageIndex = (l - pageSeparator) / (pageWidth * pageGroupedBy + pageSeparator);
			int firstIndex = (firstPageIndex) * pageGroupedBy;
			int pagesByScreen = (parentWidth / (pageWidth + pageSeparator)) + 2;
			boolean readingSchemePage = false;
			// The scheme path is taken only when pageNavScheme is both non-null and non-empty.
			if (ctrl.mzFile.pageNavScheme != null)
			{
				if (ctrl.mzFile.pageNavScheme.size() > 0)
				{
					readingSchemePage = true;
				}
			}

			// Continuing the example, i runs from 2 to 14; indices outside the pages list are
			// skipped.
			for (int i = firstIndex - 2; i < firstIndex + pagesByScreen + 2; i++)
			{
				if (i >= 0 && i <= pages.size() - 1)
				{
					MozzoBitmap miniThumb = null;
					int correctIndex = 0;
					try
					{
						if (!readingSchemePage)
						{
							if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
							{
								// Page numbers start at 1, so left-to-right view index i shows
								// page i + 1.
								correctIndex = i;
								miniThumb = ctrl.mzFile.getPage(correctIndex + 1).getMiniThumb();
							}
							else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
							{
								// For right-to-left issues the order is reversed: with 10 pages,
								// index 0 shows page 10 and index 9 shows page 1.
								correctIndex = pages.size() - i;
								miniThumb = ctrl.mzFile.getPage(correctIndex).getMiniThumb();
							}
						}

						else
						{
							if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
							{
								correctIndex = i;
								// With a scheme, the page number is first passed through
								// getPageInScheme with first argument 0.
								miniThumb = ctrl.mzFile.getPage(
								        ctrl.mzFile.getPageInScheme(0, correctIndex + 1)).getMiniThumb();
							}
							else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
							{
								correctIndex = pages.size() - i;
								miniThumb = ctrl.mzFile.getPage(
								        ctrl.mzFile.getPageInScheme(0, correctIndex)).getMiniThumb();
							}
						}

						if (miniThumb != null)
						{
							pages.get(i).setImageBitmap(miniThumb.bmp);
							// lock is cleared once the bitmap has been handed to the ImageView.
							miniThumb.lock = false;
						}

						if (readingSchemePage)
						{
							ArrayList<ImageView> slidesL = null;
							if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
							{
								slidesL = slides.get(i + 1);
							}
							else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
							{
								slidesL = slides.get(pages.size() - i);
							}

							// Slides are numbered from 1, so the k-th slide of a page asks
							// getPageInScheme(k, page).
							int slideNumber = 1;
							if (slidesL != null)
							{
								for (ImageView slide : slidesL)
								{
									if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
									{
										correctIndex = ctrl.mzFile.getPageInScheme(slideNumber, i + 1);
									}
									else if (readerController.get().mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
									{
										correctIndex = ctrl.mzFile.getPageInScheme(slideNumber, pages.size() - i);
									}
									miniThumb = ctrl.mzFile.getPage(correctIndex).getMiniThumb();
									slideNumber++;
									if (miniThumb != null)
									{
										slide.setImageBitmap(miniThumb.bmp);
										miniThumb.lock = false;
									}
								}
							}
						}

					} catch (IOException e)
					{
						// thumbnail unavailable, move on to the next page
					}
				}
			}

			this.parentView.updateScroll();
		}
	}

	@Override
	public boolean canScrollHorizontal(TwoDScrollView scrollView, int move)
	{
		boolean ret = false;
		// containing rectangle of what you see
		int lminx, lmaxx, lminy, lmaxy;
		// A leftward move (move below 0) tests the left half of the viewport, and any other move
		// tests the right half. For example, scrollX 300 and width 800 give 300 to 700 or 700 to
		// 1100.
		lminx = move < 0 ? scrollView.getScrollX() : scrollView.getScrollX() + scrollView.getMeasuredWidth() / 2;
		lmaxx = move < 0 ? scrollView.getScrollX() + scrollView.getMeasuredWidth() / 2
				: scrollView.getScrollX() + scrollView.getMeasuredWidth();
		lminy = scrollView.getScrollY();
		lmaxy = scrollView.getScrollY() + scrollView.getMeasuredHeight();
		// The overlap test is strict on all four edges, and the loop stops at the first
		// overlapping page.
		for (Iterator<ImageView> i = pages.iterator(); !ret && i.hasNext();)
		{
			View pageView = i.next();
			if (pageView.getLeft() + pageView.getMeasuredWidth() > lminx && pageView.getLeft() < lmaxx
			        && pageView.getTop() + pageView.getMeasuredHeight() > lminy && pageView.getTop() < lmaxy)
			{

				ret = true;
			}
		}

		ArrayList<ImageView> slideL;

		// Slides are only checked when no page overlaps, looking up keys 0 to pages.size() minus
		// 1.
		for (int i = 0, len = pages.size(); !ret && i < len; i++)
		{

			slideL = slides.get(i);
			if (slideL != null)
			{
				for (Iterator<ImageView> j = slideL.iterator(); !ret && j.hasNext();)
				{
					View slideView = j.next();
					if (slideView.getLeft() + slideView.getMeasuredWidth() > lminx && slideView.getLeft() < lmaxx
					        && slideView.getTop() + slideView.getMeasuredHeight() > lminy && slideView.getTop() < lmaxy)
					{

						ret = true;
					}
				}
			}
		}

		return ret;
	}

	@Override
	public boolean canScrollVertical(TwoDScrollView scrollView, int move)
	{
		boolean ret = false;
		// containing rectangle of what you see
		int lminx, lmaxx, lminy, lmaxy;
		lminx = scrollView.getScrollX();
		lmaxx = scrollView.getScrollX() + scrollView.getMeasuredWidth();
		// Works like the horizontal check on the other axis: a move below 0 tests the top half of
		// the viewport, and any other move tests the bottom half.
		lminy = move < 0 ? scrollView.getScrollY() : scrollView.getScrollY() + scrollView.getMeasuredHeight() / 2;
		lmaxy = move < 0 ? scrollView.getScrollY() + scrollView.getMeasuredHeight() / 2
				: scrollView.getScrollY() + scrollView.getMeasuredHeight();
		for (Iterator<ImageView> i = pages.iterator(); !ret && i.hasNext();)
		{
			View pageView = i.next();
			if (pageView.getLeft() + pageView.getMeasuredWidth() > lminx && pageView.getLeft() < lmaxx
			        && pageView.getTop() + pageView.getMeasuredHeight() > lminy && pageView.getTop() < lmaxy)
			{

				ret = true;
			}
		}

		ArrayList<ImageView> slideL;

		for (int i = 0, len = pages.size(); !ret && i < len; i++)
		{

			slideL = slides.get(i);
			if (slideL != null)
			{
				for (Iterator<ImageView> j = slideL.iterator(); !ret && j.hasNext();)
				{
					View slideView = j.next();
					if (slideView.getLeft() + slideView.getMeasuredWidth() > lminx && slideView.getLeft() < lmaxx
					        && slideView.getTop() + slideView.getMeasuredHeight() > lminy && slideView.getTop() < lmaxy)
					{

						ret = true;
					}
				}
			}
		}

		return ret;
	}
}
