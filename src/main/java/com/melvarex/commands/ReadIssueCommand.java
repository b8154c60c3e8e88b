/*
 * Opens an issue in the reader activity after making sure it is current. execute stores the issue,
 * the mode and the caller's callback. In preview mode it first shows a popup when no preview
 * session has started for the issue, and otherwise goes straight to the update check. Standard and
 * no-enrichment modes use the downloaded copy and drop any preview for it. The update manager's
 * callback either forwards issueWillBeUpdated to the caller or launches the reader with a bundle
 * describing the issue.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.Issue;
import com.melvarex.utils.CheckContentUpdateManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.widget.MaterialDialogController;

import java.util.Map;

public class ReadIssueCommand {
	
	/**
	 * Lets the caller react when the issue needs updating instead of opening.
	 */
	public interface ReadIssueCommandCallback {
		public void issueWillBeUpdated();
	}
	
	public enum IssuePlayMode {
		STANDARD,
		PREVIEW,
		NO_ENRICHEMENTS
	}
	
	/** reference to the context*/
	private Context context;
	private Issue issue;
	private IssuePlayMode issuePlayMode;
	private PreviewManager previewManager;
	private CheckContentUpdateManager issueUpdateManager;
	private ReadIssueCommandCallback readIssueCommandCallback;
	private MaterialDialogController materialDialogController;

	
	/**
	 * Main constructor
	 * @param context
	 */
	public ReadIssueCommand(Context context) {
		this.context = context;
		
		// The callback is attached once here. Each later execute reuses this manager, and its
		// answer applies to the issue stored by the latest execute.
		issueUpdateManager = new CheckContentUpdateManager(context);
		issueUpdateManager.setIssueUpdateManagerCallback(issueUpdateManagerCallback);
		
		previewManager = PreviewManager.getPreviewManager();
	}
	
	public void execute(Issue issue, IssuePlayMode issuePlayMode, ReadIssueCommandCallback readIssueCommandCallback) {
		this.issue = issue;
		this.issuePlayMode = issuePlayMode;
		this.readIssueCommandCallback = readIssueCommandCallback;

		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			if (previewManager.previewSessionNotStartedYetForContentId(issue.contentId)) {
				showPreviewIsActivatedPopup();
			} else {
				issueUpdateManager.checkIfIssueIsUpToDate(issue);
			}
		} else if (issuePlayMode == IssuePlayMode.STANDARD || issuePlayMode == IssuePlayMode.NO_ENRICHEMENTS) {
			// Non-preview modes look the issue up among downloaded ones by content id, so the
			// issue must be present in this map or the get returns null before it is dereferenced.
			Map<String, Issue> issuesOnDevice = IssueAccessFacade.getIssueAccessFacade().getDownloadedIssuesMap();
			previewManager.removePreviewForContentId(issuesOnDevice.get(issue.contentId).contentId);
			
			issueUpdateManager.checkIfIssueIsUpToDate(issuesOnDevice.get(issue.contentId));
		}
	}
	
	private void showPreviewIsActivatedPopup() {
		// Slot 0 feeds the minutes plural and slot 1 the seconds plural. If the array holds 1 and
		// 30, both texts are joined with a space; 2 and 0 gives only the minutes text; 0 and 0
		// leaves duration empty.
		int[] durationArray = previewManager.getDurationInMinutesAndSeconds(issue.previewDurationInSeconds);
		String duration =  "";
		String minutesString = String.format(context.getResources().getQuantityString(R.plurals.minutes, durationArray[0]), durationArray[0]);
		String secondsString = String.format(context.getResources().getQuantityString(R.plurals.seconds, durationArray[1]), durationArray[1]);
		if (durationArray[0] > 0 && durationArray[1] > 0) {
			duration = String.format("%s %s", minutesString, secondsString);
		} else if (durationArray[0] > 0) {
			duration = String.format("%s", minutesString);
		} else if (durationArray[1] > 0) {
			duration = String.format("%s", secondsString);
		}
		
		MaterialDialogController.MaterialDialogControllerBuilder dialogBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(context).withTitle(context.getString(R.string.free_extract))
				.withMessage(String.format(context.getString(R.string.preview_popup_message), duration));
		
		// Confirming runs the update check for the stored issue and dismisses the dialog; the
		// reader opens only through that check.
		dialogBuilder.setPositiveButton(R.string.validate_delition, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				issueUpdateManager.checkIfIssueIsUpToDate(issue);
				
				materialDialogController.dismissPopup();
			}
		});
		
		materialDialogController = dialogBuilder.build();
		materialDialogController.showDialog();
	}
	
	private CheckContentUpdateManager.IssueUpdateManagerCallback issueUpdateManagerCallback = new CheckContentUpdateManager.IssueUpdateManagerCallback() {
		
		@Override
		public void issueWillBeUpdated() {
			if ( readIssueCommandCallback != null ) {
				readIssueCommandCallback.issueWillBeUpdated();
			}
		}
		
		@Override
		public void issueIsUpToDate() {
			// Launches the issue stored by execute, not the downloaded copy that standard mode
			// passed to the checker.
			lauchIssue(issue);
		}
	};
	
	private void lauchIssue(Issue issue) {
		Intent readerIntent = new Intent(context, FCReadActivity.class);

		Bundle bundle = new Bundle();
		String currentMenuAction = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
		bundle.putString("CONTENT_ID", issue.contentId);
		
		// Preview mode passes the preview length in seconds and the product's price; other modes
		// pass 0 as the preview period.
		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			bundle.putInt("PREVIEW_PERIOD", issue.previewDurationInSeconds);
			bundle.putString("ISSUE_PRICE",
					SecureDataHandler.getSecureDataHandler().getPriceForProductId(issue.productId));
		} else {
			bundle.putInt("PREVIEW_PERIOD", 0);
		}
		
		bundle.putString("PLAY_MODE", issuePlayMode.toString());
		bundle.putString("SLIDEMODE", issue.onePageMode);
		bundle.putString("SCROLLMODE", issue.flipPageMode);
		bundle.putString("CATEGORY_NAME", currentMenuAction);
		bundle.putString("CONTENT_NAME", issue.contentName);
		bundle.putString("CONTENT_DATE", issue.publicationDate);
		bundle.putString("READING_DIRECTION", issue.readingDirection.toString());
		bundle.putBoolean("HAS_REFLOW", issue.hasReflow);

		
		// keep only the part of the storage path starting at "/Android"
		String[] dirParts = issue.getLocalStoragePath().split("/Android");
		// For example, /storage/emulated/0/Android/data/app/files splits so that part 1 is
		// /data/app/files, and re-prefixing gives /Android/data/app/files. A path without /Android
		// has no part 1, and indexing it throws.
		String docRootDir = "/Android" + dirParts[1];
		bundle.putString("DOCROOTDIR", docRootDir);

		// The reader is started for a result with request code 103, so its result comes back to
		// this activity.
		readerIntent.putExtras(bundle);
		
		((Activity)context).startActivityForResult(readerIntent, 103);
	}
}
