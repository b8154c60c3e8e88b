/*
 * Feeds a list of magazine issue covers into a list view, as rows that hold several covers each. A
 * builder collects the issue list, a header count, a row count and a click listener. The adapter
 * then maps each row and each slot within it to an index in the issue list. getView stores the row
 * in currentRowPosition before configureIssueView reads it, so those calls must stay in that
 * order.
 */
package com.melvarex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.LazyImageLoader;

import java.util.List;

public class ContentsAdapter extends BaseAdapter {
	
	private Context context;
	
	private List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList;

	private int issueViewsInHeaderNumber;

	private View.OnClickListener onIssueClickListener;

	/**
	 * Row count returned by getCount; it comes from the builder and is not computed from the list
	 * size, so issues beyond these rows are never shown.
	 */
	private int contentListLignsNumber;

	private LazyImageLoader lazyImageLoader;
	
	private int numberOfIssuesPerRow;
	
	/**
	 * Row now being bound; set in getView and read by configureIssueView.
	 */
	private int currentRowPosition;
	
	/**
	 * Position of the last animated row; it sets the slide-in direction.
	 */
	private int mLastPosition = 0;
	
	private ContentsAdapter(ContentsAdapterBuilder contentsAdapterBuilder) {
		this.context = contentsAdapterBuilder.context;
		this.issueViewAdaptersList = contentsAdapterBuilder.issueViewAdaptersList;
		this.issueViewsInHeaderNumber = contentsAdapterBuilder.issueViewsInHeaderNumber;
		this.onIssueClickListener = contentsAdapterBuilder.onIssueClickListener;
		this.contentListLignsNumber = contentsAdapterBuilder.contentListLignsNumber;
		this.lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(context);
		// Number of cover slots per row, read from an integer resource; it drives the index
		// calculation in configureIssueView.
		this.numberOfIssuesPerRow = context.getResources().getInteger(R.integer.number_of_issues_per_lign);
	}
	
	public static class ContentsAdapterBuilder{
		
		private Context context;
		

		private List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList;
		private int issueViewsInHeaderNumber;
		private int contentListLignsNumber;
		private View.OnClickListener onIssueClickListener;

		public ContentsAdapterBuilder(Context context) {
			this.context = context;
		}
		
		public ContentsAdapterBuilder issueViewAdaptersList(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList){
			this.issueViewAdaptersList = issueViewAdaptersList;
			return this;
		}
		
		public ContentsAdapterBuilder issueViewsInHeaderNumber(int issueViewsInHeaderNumber){
			this.issueViewsInHeaderNumber = issueViewsInHeaderNumber;
			return this;
		}
		public ContentsAdapterBuilder contentListLignsNumber(int contentListLignsNumber){
			this.contentListLignsNumber = contentListLignsNumber;
			return this;
		}
		
		public ContentsAdapterBuilder onIssueClickListener(View.OnClickListener onClickListener){
			this.onIssueClickListener = onClickListener;
			return this;
		}
		
		public ContentsAdapter build(){
			return new ContentsAdapter(this);
		}
		
	}
	
	public int getIssueViewsInHeaderNumber() {
		return issueViewsInHeaderNumber;
	}
	
	@Override
	public int getCount() {
		return contentListLignsNumber;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		
		currentRowPosition = position;
		View view;
		if(convertView == null){
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.content_list_row, null);
			viewHolder.issueView0 = (IssueViewCover) view.findViewById(R.id.cover_issue_view_0);
			viewHolder.issueView1 = (IssueViewCover) view.findViewById(R.id.cover_issue_view_1);
			viewHolder.issueView2 = (IssueViewCover) view.findViewById(R.id.cover_issue_view_2);
			viewHolder.issueView3 = (IssueViewCover) view.findViewById(R.id.cover_issue_view_3);
			view.setTag(viewHolder);
		}
		else{
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		configureIssueView(viewHolder.issueView0);
		configureIssueView(viewHolder.issueView1);
		// Rows may hold only two covers, depending on the layout
		if(viewHolder.issueView2 != null){
			configureIssueView(viewHolder.issueView2);
		}
		if(viewHolder.issueView3 != null){
			configureIssueView(viewHolder.issueView3);
		}
		return view;
	}
	
	private void configureIssueView(IssueViewCover issueView) {
		
		// Each cover's plain tag holds its slot in the row as text, for example 1 for the second
		// slot; non-numeric text would throw here. The keyed tag set below uses a separate slot
		// and leaves this one unchanged.
		int positionInRow = Integer.parseInt(issueView.getTag().toString());
		
		// Example: with 3 covers per row, row 2 and slot 1 give 2*3+1 = 7.
		int rowPosition = currentRowPosition * numberOfIssuesPerRow + positionInRow;
		
		// Slots past the end of the list are set INVISIBLE rather than removed, so the other
		// covers in the row keep their places. With 8 issues and 3 per row, row 2 slot 2 gives
		// index 8 and is hidden.
		boolean issueViewIsVisible = rowPosition < issueViewAdaptersList.size();
		if(!issueViewIsVisible){
			issueView.setVisibility(View.INVISIBLE);
		}
		else{
			issueView.setVisibility(View.VISIBLE);
			issueView.fillViewWithData(issueViewAdaptersList.get(rowPosition), lazyImageLoader);
			// Stores the cover's position counted across the whole list view, header items
			// included; for example, 2 header items and index 7 give 9.
			issueView.setTag(R.string.order_in_listView, issueViewsInHeaderNumber + rowPosition);
			issueView.setOnClickListener(onIssueClickListener);
		}
	}
	
	@SuppressLint("NewApi")
	private void animateListElementInsertion(int position, View convertView) {
		// Starts the view 500 px below its place when the position is at or after the last one
		// animated, and in place otherwise, then slides it in and fades it in over 1000 ms.
		convertView.setTranslationY(mLastPosition <= position ? 500 : 0);
		convertView.setAlpha(0);
		convertView.animate().setInterpolator(new DecelerateInterpolator(1.0f))
				.translationY(0).alpha(1).setDuration(1000).setListener(null);	
		mLastPosition = position;
	}

	static class ViewHolder{
		IssueViewCover issueView0;
		IssueViewCover issueView1;
		IssueViewCover issueView2;
		IssueViewCover issueView3;
	}
}
