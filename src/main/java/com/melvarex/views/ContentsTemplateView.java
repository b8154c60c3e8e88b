package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.R;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Switches between two children, the covers list and the issue details view. Subclasses give the
 * header cover count and finish the layout in initViewAfterInflation.
 */
public abstract class ContentsTemplateView extends ViewAnimator{

	//##### Elements for content list display ######
	
	ListView contentsListView;

	ContentsAdapter adapter;
	
	public List<IssueViewCover.IssueViewAdapter> issueViewAdaptersListFromModel;
	
	/**
	 * The tag must hold the cover's position, and a missing tag throws. setContentsViewCallback
	 * must be called before any click. The callback is held weakly, and clicks are dropped once it
	 * has been collected.
	 */
	View.OnClickListener onIssueClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int viewIndexInListView = Integer.parseInt(v.getTag(R.string.order_in_listView).toString());
			if (contentsViewCallbackWeakReference.get() != null) {
				contentsViewCallbackWeakReference.get().onIssueClicked(viewIndexInListView);
			}
		}
	};

	private int numberOfIssuesPerRow; 
	
	int totalNumberOfIssuesToShow;
	
	WeakReference<ContentsTemplateViewCallback> contentsViewCallbackWeakReference;

	private TextView viewTitleTextView;
	
	private ImageView openMenuButton;
	
    private IssueDetailsView issueDetailsView;
    
	int viewHeight;
	
	int listViewFirstVisibleElementIndex;
    /**
     * current child index of this view animator, either the details view or the list of covers
     */
	int viewAnimatorVisibleIndex;
	
	
	public ContentsTemplateView(Context context) {
		super(context);
	}
	
	public ContentsTemplateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	public void setContentsViewCallback(ContentsTemplateViewCallback contentsViewCallback) {
		this.contentsViewCallbackWeakReference = new WeakReference<ContentsTemplateViewCallback>(contentsViewCallback);
	}
	
	public IssueDetailsView getIssueDetailsView() {
		return issueDetailsView;
	}

	/**
	 * This method is called after all the components of the view have been inflated.
	 * Implement this callback to lay out the views according to the type of the fragment (main/search ...)
	 */
	abstract void initViewAfterInflation();
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setUpViewComponentsAfterInflation();
	}
	
	/**
	 * Views and the per-row count are read before initViewAfterInflation so the subclass can use
	 * them. The menu button is optional in the layout; setViewTitle needs title_text_view.
	 */
	private void setUpViewComponentsAfterInflation() {
		
	    viewTitleTextView = (TextView)this.findViewById(R.id.title_text_view);
		
		openMenuButton = (ImageView)this.findViewById(R.id.open_menu_button);
		if (openMenuButton != null) {
			openMenuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showMenu();
					}
				}
			});
		}

		
		//Init list view
		contentsListView = (ListView)this.findViewById(R.id.contents_list_view);
		
		issueViewAdaptersListFromModel = new ArrayList<IssueViewCover.IssueViewAdapter>();

		
		//Init issue details view
		issueDetailsView = (IssueDetailsView)this.findViewById(R.id.issue_details_view);
		
		numberOfIssuesPerRow = this.getResources().getInteger(R.integer.number_of_issues_per_lign);

		this.initViewAfterInflation();

	}
	
	public void setViewTitle(String title) {
		this.viewTitleTextView.setText(title); 
	}
	
	public void setTotalNumberOfIssuesToShow(int total) {
		totalNumberOfIssuesToShow = total;
	}
	
	
	/**
	 * Builds a new adapter on each call, with the row count taken from getContentListLignsNumber.
	 */
	public void fillContentListWithData(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
		/*
		 * display the list view
		 */
		adapter = new ContentsAdapter.ContentsAdapterBuilder(this.getContext()).issueViewAdaptersList(issueViewAdaptersList).
				issueViewsInHeaderNumber(getNumberOfIssueViewInHeader()).
				contentListLignsNumber(getContentListLignsNumber(issueViewAdaptersList)).
				onIssueClickListener(onIssueClickListener).build();
		contentsListView.setAdapter(adapter);

		// Lower friction lets a fling travel farther.
		contentsListView.setFriction(0.005f);
		contentsListView.smoothScrollToPositionFromTop(0, 5);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Records the height from the spec, which for AT_MOST is the available maximum, not the
		// measured height.
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
	}
	
	/**
	 * Ceiling division: 10 issues at 3 per row give 4 rows, 9 give 3 and an empty list 0. A
	 * per-row count of zero throws.
	 */
	int getContentListLignsNumber(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
			return issueViewAdaptersList.size() % numberOfIssuesPerRow > 0 ? 
							  issueViewAdaptersList.size() / numberOfIssuesPerRow + 1 :
							  issueViewAdaptersList.size() / numberOfIssuesPerRow;
	}
	
	abstract int getNumberOfIssueViewInHeader();
	
	public void showDetailsView(){
		/*
		 * The view animator contains two subviews : the list of issue covers
		 * and the issue detail view. showNext() switches to the details view.
		 */
		this.showNext();
	}
	
	
	/**
	 * ViewAnimator wraps around, so with two children showPrevious and showNext both toggle
	 * between them.
	 */
	public void showCoversView(){
		this.showPrevious();
	}
	
	
	public int getShowingViewIndex(){
		return this.getDisplayedChild();
	}
	
	public interface ContentsTemplateViewCallback {
		public void onIssueClicked(int issuePositionInListView);
	}
	
	/**
	 * Requires fillContentListWithData to have set the adapter.
	 */
	public void refreshListView(List<IssueViewCover.IssueViewAdapter> searchViewAdapters) {
		issueViewAdaptersListFromModel.clear();
		issueViewAdaptersListFromModel.addAll(searchViewAdapters);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Find the in-memory instance of an {@link IssueViewCover} view given its index in the list view.
	 * The list view rows contain the {@link IssueViewCover} views.
	 * @param positioninListView : the position of the issue cover view in the list view
	 * @return the found {@link IssueViewCover} instance, or null if its row is not visible
	 */
	public IssueViewCover getIssueViewAtPosition(int positioninListView) {
		// The list row is index divided by the per-row count, plus one when a header occupies row
		// 0. At 3 per row with a header, position 7 is row 3, column 7 % 3 = 1, so
		// cover_issue_view_1.
		int positionOfAdapterElementInList = positioninListView / numberOfIssuesPerRow;
		positionOfAdapterElementInList = getNumberOfIssueViewInHeader() > 0 ? positionOfAdapterElementInList + 1 : positionOfAdapterElementInList;
		
		int firstVisiblePositionInListView = contentsListView.getFirstVisiblePosition();
		int lastVisiblePositionInListView = contentsListView.getLastVisiblePosition();

		IssueViewCover foundView = null;
		if (firstVisiblePositionInListView <= positionOfAdapterElementInList &&
			lastVisiblePositionInListView >= positionOfAdapterElementInList) {
			//if the searched element is not in the visible range of list view, we can't find it
			int row = positionOfAdapterElementInList - firstVisiblePositionInListView;
			// getChildAt counts only visible children, hence the offset from the first visible
			// position.
			View issueViewThreeCoversRow = contentsListView.getChildAt(row);
			// Any column index of 3 or more maps to cover_issue_view_3.
			if (positioninListView % numberOfIssuesPerRow == 0) {
				foundView = (IssueViewCover) issueViewThreeCoversRow.findViewById(R.id.cover_issue_view_0);
			} else if (positioninListView % numberOfIssuesPerRow == 1) {
				foundView = (IssueViewCover) issueViewThreeCoversRow.findViewById(R.id.cover_issue_view_1);
			}  else if (positioninListView % numberOfIssuesPerRow == 2) {
				foundView = (IssueViewCover) issueViewThreeCoversRow.findViewById(R.id.cover_issue_view_2);
			} else {
				foundView = (IssueViewCover) issueViewThreeCoversRow.findViewById(R.id.cover_issue_view_3);
			}
		}
		return foundView;
	}
}
