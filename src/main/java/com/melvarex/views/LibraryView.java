/*
 * Shows the user's library on top of ContentsTemplateView, adding a delete/cancel button and an
 * empty-library message. The button's tag string decides what a click does: while the tag reads
 * delete, a click outside deletion mode enters it, and a click inside it calls the registered
 * callback; while the tag reads cancel, a click leaves deletion mode. Entering or leaving flags
 * every issue adapter and refreshes the list. initViewAfterInflation must run first, because the
 * other methods use the fields it fills.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.IssueViewCover.IssueViewAdapter;

import java.lang.ref.WeakReference;

/**
 * This class is the view of the user library
*/
public class LibraryView extends ContentsTemplateView {

	/**
	 * Held weakly so the view does not keep the callback alive; it stays null until
	 * setLibraryViewCallback is called, which the click handler checks.
	 */
	private WeakReference<LibraryViewCallback> libraryViewCallbackWeakReference;
	private boolean isInDelitionMode;

	private TextView deleteButtonTextView;
	private View deleteButton;
	private View emptyLibraryLayout;

	public LibraryView(Context context) {
		super(context);
	}

	public LibraryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	public void setLibraryViewCallback(LibraryViewCallback libraryViewCallback) {
		libraryViewCallbackWeakReference = new WeakReference<LibraryViewCallback>(libraryViewCallback);
	}

	/**
	 * This method specificaly retrieve the delete button in the view hierarchie.
	 * It also retrieve the delete button text view if present in custom xml.
	 * In the case you define your own xml for the library,
	 * you should at least keep a view of id 'delete_button'.
	 */
	@Override
	public void initViewAfterInflation() {
		
		deleteButton = findViewById(R.id.delete_button);	
		deleteButton.setOnClickListener(deleteButtonOnClickListener);
		// Starting with the delete string means the first click takes the enter-deletion-mode
		// branch.
		deleteButton.setTag(this.getContext().getString((R.string.delete)));
		
		// May be null when a custom layout has no such text view, so setDelitionButtonState checks
		// it before setting text.
		deleteButtonTextView = (TextView) this.findViewById(R.id.delete_button_text_view);
		emptyLibraryLayout = findViewById(R.id.empty_library_layout);
		
		//initialize scrollListener
		ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener();
		contentsListView.setOnScrollListener(onScrollListener);
	}
	
	public void showDelitionViewMode() {
		
		// Rows read this per-adapter flag, so the list is refreshed afterwards with
		// notifyDataSetChanged.
		for (IssueViewAdapter issueViewAdapter : issueViewAdaptersListFromModel) {
			issueViewAdapter.isInDeletionMode = true;
		}
		
		this.setDelitionButtonState(DelitionState.CANCEL);
		isInDelitionMode = true;
		
		LibraryView.this.adapter.notifyDataSetChanged();
					
	}
	
	public void hideDelitionViewMode() {

		this.setDelitionButtonState(DelitionState.DELETE);
		for (IssueViewAdapter issueViewAdapter : issueViewAdaptersListFromModel) {
			issueViewAdapter.isInDeletionMode = false;
		}
		isInDelitionMode = false;
		
		
		LibraryView.this.adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Any state other than DELETE selects the button and switches both tag and text to the cancel
	 * string; onClick compares the tag, not the selected state.
	 */
	public void setDelitionButtonState(DelitionState delitionButtonState) {
		
		if (delitionButtonState == DelitionState.DELETE) {
			this.deleteButton.setSelected(false);
			this.deleteButton.setTag(this.getContext().getString((R.string.delete)));
			
			if (deleteButtonTextView != null) {
				deleteButtonTextView.setText(getContext().getString(R.string.delete));
			}
			
		} else {
			this.deleteButton.setSelected(true);
			this.deleteButton.setTag(this.getContext().getString((R.string.cancel)));
			
			if (deleteButtonTextView != null) {
				deleteButtonTextView.setText(getContext().getString(R.string.cancel));
			}
			
		}
	}

	public boolean isInDelitionMode() {
		return isInDelitionMode;
	}
	
	public interface LibraryViewCallback {
		void onDeleteSelectedIssuesButtonClicked();
	}
	
	public enum DelitionState {

		CANCEL, DELETE;

	}
	OnClickListener deleteButtonOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Tags are compared as localized strings, so the tag must be set from the same string
			// resources used here.
			if (TextUtils.equals(v.getTag().toString(), LibraryView.this.getContext().getString(R.string.delete))) {
				if (isInDelitionMode) {
					if (libraryViewCallbackWeakReference != null) {
						libraryViewCallbackWeakReference.get().onDeleteSelectedIssuesButtonClicked();
					}
				} else {
					// The statistics tag is sent to both services before deletion mode is shown.
					StatisticManager.sendTag(new StatisticManager.TagBuilder("LIBRARY_DELETE").withXitiType(StatisticConstants.XitiType.action), StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
					LibraryView.this.showDelitionViewMode();
				}
			} else if (TextUtils.equals(v.getTag().toString(), LibraryView.this.getContext().getString(R.string.cancel))) {
				StatisticManager.sendTag(new StatisticManager.TagBuilder("LIBRARY_DELETE_CANCEL").withXitiType(StatisticConstants.XitiType.navigation), StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
				LibraryView.this.hideDelitionViewMode();
			}
		}
	};
	
	/**
	 * Only makes the message visible; nothing here hides it again.
	 */
	public void showEmptyLibraryMessage() {
		emptyLibraryLayout.setVisibility(View.VISIBLE);
	}

	@Override
	int getNumberOfIssueViewInHeader() {
		// The library puts no issue views in a header, so positions map straight to list items.
		return 0;
	}
}
