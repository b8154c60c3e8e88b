package com.melvarex.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.melvarex.fcad.FCAdView;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.ViewAnimation;
import com.melvarex.views.IssueViewCover.IssueViewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This view shows the list of issues.
 * When there are enough issues, a {@link ContentsListViewHeader} is placed on top of it.
 */
public class MagContentsView extends ContentsTemplateView {

	private ContentsListViewHeader animatedHeaderView;
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	private boolean showHeader;
	private boolean viewHasBeenLoaded;
   private FCAdView bannerView;
   public boolean showALaUneHeader;

	public MagContentsView(Context context) {
		super(context);
	}

	public MagContentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	/**
	 * This method retrieves the banner and the share button in the view hierarchy, if present.
	 */
	@Override
	public void initViewAfterInflation() {
		// Resetting the flag lets the next fill show the header again.
		viewHasBeenLoaded = false;
		
		bannerView = (FCAdView) findViewById(R.id.banner_fcad);

		if (bannerView != null) {
			bannerView.setBackgroundColor(Color.parseColor("#DDDDDDDD"));
		}

		// bannerView may be null here when the layout has no banner.
		ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener(bannerView);
		contentsListView.setOnScrollListener(onScrollListener);

		View shareButton = findViewById(R.id.share_button);
		if (shareButton != null) {
			shareButton.setOnClickListener(shareButtonClickListener);
		}
       
	}

	public FCAdView getBannerView() {
		return bannerView;
	}

	/**
	 * This method adds one line to the list for the banner, if there is one.
	 */
	@Override
	int getContentListLignsNumber(List<IssueViewAdapter> issueViewAdaptersList) {
		// The banner takes one extra row in the list.
		return (bannerView != null) ? super.getContentListLignsNumber(issueViewAdaptersList) + 1 : super.getContentListLignsNumber(issueViewAdaptersList);
	}

	/**
	 * This method shows the View header if there is enough published issue,
	 * then pass to the super class {@link ContentsTemplateView}  the rest of the issues to be displayed.
	 */
	@Override
	public void fillContentListWithData(List<IssueViewAdapter> issueViewAdaptersList) {
		showHeaderViewIfEnoughPublications(issueViewAdaptersList);

		if (this.showHeader) {
			
			List<IssueViewAdapter> issueViewAdaptersMinusShownInHeader = new ArrayList<IssueViewAdapter>();
			
			// clear the list of the previous data
			if (!animatedHeaderView.issueViewAdapters.isEmpty()) {
				animatedHeaderView.issueViewAdapters.clear();
			}
			
			// List of items to be filled to header
			for (int i = 0; (i < getNumberOfIssueViewInHeader()) && (i < issueViewAdaptersList.size()); i++) {
				animatedHeaderView.issueViewAdapters.add(issueViewAdaptersList.get(i));
			}
			animatedHeaderView.fillViewWithData();

			// List of items for the ListView
			for (int i = animatedHeaderView.issueViewAdapters.size(); i < issueViewAdaptersList.size(); i++) {
				issueViewAdaptersMinusShownInHeader.add(issueViewAdaptersList.get(i));
			}
			
			super.fillContentListWithData(issueViewAdaptersMinusShownInHeader);
			
		} else {
			
			super.fillContentListWithData(issueViewAdaptersList);
			
		}
	}
	
	private void showHeaderViewIfEnoughPublications(List<IssueViewAdapter> issueViewAdaptersList) {
		int minimumNumberOfIssuesToShowHeader = getResources().getInteger(R.integer.minimum_number_of_issues_to_show_header);
		// The comparisons are strict: with a minimum of 4, at least 5 issues are needed. Because
		// viewHasBeenLoaded is set once the header shows, a later fill hides it and sends the
		// whole list to the ListView, until initViewAfterInflation resets the flag.
		showHeader = (minimumNumberOfIssuesToShowHeader < totalNumberOfIssuesToShow) 
				&& (minimumNumberOfIssuesToShowHeader < issueViewAdaptersList.size())
				&& (!viewHasBeenLoaded);
		
		if (showHeader) {
			
			// The header is inflated and added only once; later fills reuse animatedHeaderView.
			if (contentsListView.getHeaderViewsCount() == 0) {
            if (showALaUneHeader) {
                 animatedHeaderView = (ContentsListViewHeader) inflate(getContext(), R.layout.contents_list_a_la_une_header, null);

            } else {
                 animatedHeaderView = (ContentsListViewHeader) inflate(getContext(), R.layout.contents_list_grid_header, null);
            }
            contentsListView.addHeaderView(animatedHeaderView);
				
			}
			// Undoes an earlier hideView(true) from a fill that did not show the header.
			animatedHeaderView.hideView(false);
			animatedHeaderView.setOnIssueClickListener(onIssueClickListener);
			viewHasBeenLoaded = true;
			
		} else {
			if (animatedHeaderView != null) {
				animatedHeaderView.hideView(true);
			}
		}
	}

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		this.shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}

	private OnClickListener shareButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (shareButtonCallbackWeakReference.get() != null) {
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};
	
	/**
	 * This method specifies the number of {@link IssueViewCover } included in the header.
	 */
	@Override
	int getNumberOfIssueViewInHeader() {
		// Reflects the last fill; it is 0 when that fill did not show the header.
		return (this.showHeader) ?  animatedHeaderView.getNumberOfIssueViewsInHeader() : 0;
	}
	
   /**
    * In the case a header is present , the first view will always be one of the header.
    */
   @Override
   public IssueViewCover getIssueViewAtPosition(int position) {
      // Positions below the header count resolve to header views; others are shifted, e.g. with 3
      // in the header, position 5 becomes 2 in the list.
      if ((position != -1) && (position < getNumberOfIssueViewInHeader()) && animatedHeaderView != null) {
         return animatedHeaderView.issueViewsArray.get(position);
      } else {
         return super.getIssueViewAtPosition(position - getNumberOfIssueViewInHeader());
      }
   }
   
   public void setBannerVisibilityToVisible() {
      // The banner takes its place in the layout but stays invisible until
      // displayBannerViewWithAnimation. Both methods require a banner in the layout.
      bannerView.setAlpha(0f);
      bannerView.setVisibility(View.VISIBLE);
   }
   
   public void displayBannerViewWithAnimation() {
      bannerView.setAlpha(1f);
      ViewAnimation.showUpView(bannerView, null);
   }
}
