/*
 * Shows the issues held on the device or waiting in the download queue, and lets the user read,
 * buy or delete them. onCreateContentView builds the view and calls
 * fillLibraryArrayListWithIssues, which rebuilds the inherited issuesArrayList and registers the
 * purchase delegate and callback. The same refill, followed by
 * fillAllIssueViewAdaptersWithDataFromModel, runs again after a deletion, an installation error, a
 * back press or an issue update. A tap either toggles a deletion mark in deletion mode, reads an
 * issue already on the device, or falls back to the parent's handling. A finished purchase either
 * queues the missing parts or opens the issue at once.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.SingleItemPurchaseHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.LibraryView;
import com.melvarex.widget.MaterialDialogController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LibraryScreenFragment extends ContentsScreenFragmentTemplate {

	LibraryView libraryView;
	private GenericMagDataHolder genericMagDataHolder;
	private SecureDataHandler secureDataHandler;
	private SingleItemPurchaseHandler singleItemPurchaseHandler;
	/**
	 * Positions in issuesArrayList marked for deletion, in tap order; they index the current list,
	 * so they are cleared after a deletion and when back is pressed in deletion mode.
	 */
	private List<Integer> issuesToBeDeletedPositions;
	private MaterialDialogController materialDialogController;
	/**
	 * Holds the last launched command; launchIssue replaces it on each read.
	 */
	private ReadIssueCommand readIssueCommand;

	/**
	 * Registered on MainActivity in fillLibraryArrayListWithIssues; it looks the issue up by
	 * content id in the shared data holder and starts its purchase.
	 */
	private MainActivity.HandleIssuePurchaseDelegate handleIssuePurchaseDelegate = new MainActivity.HandleIssuePurchaseDelegate() {
		@Override
		public void onActionPurchaseActivated(String issueContentId) {
			singleItemPurchaseHandler.purchaseIssue(genericMagDataHolder.getIssueByContentId(issueContentId));
		}
	};

	private SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback = new SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback() {

		@Override
		public void onIssuePurchaseFinished(Issue issue) {

			// The part list is rebuilt from scratch so parts left from an earlier request are not
			// kept. For example, an issue already on the device with enrichments but no reflow
			// gets only ENRICHEMENT queued; with neither extra it has no parts and is launched in
			// STANDARD mode at once.
			issue.clearToBeDownloadedParts();

			if(!issueAccessFacade.isIssueOnDevice(issue)) {
				issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
			}

			if(issue.hasEnrichments) {
				issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
			}

			if(issue.hasReflow) {
				issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
			}

			if(issue.issueHasPartsToBeDownloaded()) {
				issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
			} else {
				launchIssue(issue, ReadIssueCommand.IssuePlayMode.STANDARD);
			}
		}

		@Override
		public void onIssueConsumptionStarted() {

		}
	};

	private ReadIssueCommand.ReadIssueCommandCallback readIssueCommandCallback = new ReadIssueCommand.ReadIssueCommandCallback() {
		@Override
		public void issueWillBeUpdated() {
			// When the read command reports an upcoming update, the list is rebuilt from the
			// facade and all covers are redrawn, so they match the facade's current queue and
			// device state.
			fillLibraryArrayListWithIssues();
			fillAllIssueViewAdaptersWithDataFromModel();
		}
	};

	@Override
	public ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		libraryView = (LibraryView) inflater.inflate(R.layout.library_layout, container, false);
		libraryView.setContentsViewCallback(this);
		libraryView.setLibraryViewCallback(libraryViewCallback);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		secureDataHandler = SecureDataHandler.getSecureDataHandler();

		// A new purchase handler is made on each view creation; its callback is attached by
		// fillLibraryArrayListWithIssues on the next line.
		singleItemPurchaseHandler = new SingleItemPurchaseHandler();

		// Must run after the handlers above exist, since it registers them, and after libraryView
		// is inflated, since it may show the empty message and casts the view's context.
		fillLibraryArrayListWithIssues();

		issuesToBeDeletedPositions = new ArrayList<>();

		// menuEntry is the inherited field; the library entry is found by the open-library action
		// and its name becomes the title.
		menuEntry = genericMagDataHolder.getMenuEntryByAction(GenericConst.OPEN_LIBRARY_ACTION);

		libraryView.setViewTitle(menuEntry.entryName);

		return libraryView;
	}

	/**
	 * Pending downloads go in first, then downloaded issues the list does not already contain, so
	 * an issue both queued and on the device appears once; for example, queue [A] and device {A,
	 * B} give [A, B] before sorting.
	 */
	private void fillLibraryArrayListWithIssues() {

		Map<String, Issue> issuesOnDevice = issueAccessFacade.getDownloadedIssuesMap();
		List<Issue> issuesOnQueue = issueAccessFacade.getPendingIssuesList();

		issuesArrayList = new ArrayList<>();

		issuesArrayList.addAll(issuesOnQueue);

		/**
		 * Iteration on hashmap :
		 * Add Issues on Device that Are not being downloaded
		 */
		Iterator iterator = issuesOnDevice.entrySet().iterator();
		Map.Entry<String, Issue> entry;
		while (iterator.hasNext()) {
			entry = (Map.Entry) iterator.next();
			if(!issuesArrayList.contains(entry.getValue())) {
				issuesArrayList.add(entry.getValue());
			}
		}

		// sortOption is a static field of Issue, so this choice also applies to any later sort of
		// issues until it is changed.
		Issue.sortOption = Issue.SortOption.DESCRIPTION;

		if(issuesArrayList.isEmpty()) {
			libraryView.showEmptyLibraryMessage();
		} else {
			Collections.sort(issuesArrayList);

			for (Issue issue : issuesArrayList) {
				issue.supplement = null;
			}
		}

		((MainActivity)libraryView.getContext()).setHandleIssuePurchaseDelegate(handleIssuePurchaseDelegate);
		singleItemPurchaseHandler.setSingleItemPurchaseHandlerCallback(singleItemPurchaseHandlerCallback);
	}

	@Override
	protected void fillOneIssueAdapterFromIssueModel(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue, int position) {
		super.fillOneIssueAdapterFromIssueModel(issueViewAdapter, issue, position);
		// Library covers never show a price, whatever the parent set.
		issueViewAdapter.hideIssuePrice = true;
	}

	@Override
	public void onIssueClicked(int position) {

		// Deletion mode takes precedence over reading. Otherwise, an issue that is on the device
		// and neither queued nor downloading is read if it is free or owned for the current menu;
		// if not, it is offered for purchase or shown as a preview. Anything else, such as an
		// issue still downloading, goes to the parent handler.
		boolean isIssueOnDevice = issueAccessFacade.isIssueOnDevice(issuesArrayList.get(position));
		boolean isIssueBeingUpdated = issueAccessFacade.isIssueInPendingQueue(issuesArrayList.get(position)) ||
				issueAccessFacade.isIssueDownloading(issuesArrayList.get(position));
		boolean isIssueOwned;

		// if library is in deletion mode.
		if(libraryView.isInDelitionMode()) {
			IssueViewCover issueView = libraryView.getIssueViewAtPosition(position);
			// if deletion check is visible.
			if(issueView.isDeletionCheckShown()) {
				issueView.showDeletionCheck(false);
				removePositionFromDeletionList(position);
			} else {
				issueView.showDeletionCheck(true);
				// Removal goes through removePositionFromDeletionList because
				// List<Integer>.remove(int) would treat the position as an index, not a value.
				issuesToBeDeletedPositions.add(position);
			}

			// set delition button state.
			if(!issuesToBeDeletedPositions.isEmpty()) {
				libraryView.setDelitionButtonState(LibraryView.DelitionState.DELETE);
			} else {
				libraryView.setDelitionButtonState(LibraryView.DelitionState.CANCEL);
			}
		}
		// if Issue is available on Device.
		else if (isIssueOnDevice && !isIssueBeingUpdated) {
			// Issue is free or owned for the current menu.
			isIssueOwned = issuesArrayList.get(position).isFree ||
					secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issuesArrayList.get(position));

			if(isIssueOwned) {
				launchIssue(issuesArrayList.get(position), ReadIssueCommand.IssuePlayMode.STANDARD);
			} else {
				// When billing delivers enrichments, an unowned issue gets the premium popup.
				// Otherwise it opens in PREVIEW only with a positive preview duration; with zero
				// the tap does nothing.
				if(AppParameters.BILLING_DELIVERS_ENRICHEMENTS) {
					showBuyPremiumVersionPopup(issuesArrayList.get(position));
				} else if(issuesArrayList.get(position).previewDurationInSeconds > 0) {
					launchIssue(issuesArrayList.get(position), ReadIssueCommand.IssuePlayMode.PREVIEW);
				}
			}
		} else {
			super.onIssueClicked(position);
		}
	}

	/**
	 * Launch Issue.
	 *
	 * @param issue Issue to launch.
	 * @param issuePlayMode Issue play mode.
	 */
	private void launchIssue(Issue issue, ReadIssueCommand.IssuePlayMode issuePlayMode) {

		// Sends a read tag with the issue's content name to both statistic types. The command
		// receives readIssueCommandCallback, so the library is refilled when it reports an update.
		StatisticManager.sendTag(new StatisticManager.TagBuilder("LIBRARY_READ")
						.withXitiType(StatisticConstants.XitiType.navigation)
						.withContentName(issue.contentName),
				StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI);

		readIssueCommand = new ReadIssueCommand(libraryView.getContext());
		readIssueCommand.execute(issue, issuePlayMode, readIssueCommandCallback);
	}

	/**
	 * Remove position from deletion list.
	 *
	 * @param position position of the element.
	 */
	private void removePositionFromDeletionList(int position) {
		// Removes every entry equal to position, comparing each unboxed Integer with the int; for
		// example, [3, 1, 3] with position 3 becomes [1].
		Iterator<Integer> iterator = issuesToBeDeletedPositions.iterator();
		while(iterator.hasNext()) {
			if(iterator.next() == position) {
				iterator.remove();
			}
		}
	}

	/**
	 * show Popup to confirm deletion.
	 */
	private void showConfirmDeletionPopup() {

		// Both the plural form and the number shown come from the count of marked issues; 2 marked
		// selects the plural message with 2.
		String delitionMessage = getResources().getQuantityString(R.plurals.popup_message, issuesToBeDeletedPositions.size(), issuesToBeDeletedPositions.size());

		MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder =
				new MaterialDialogController.MaterialDialogControllerBuilder(libraryView.getContext())
			.withTitle(getString(R.string.popup_title)).withMessage(delitionMessage);

		// Confirming deletes, leaves deletion mode and closes the dialog; materialDialogController
		// is assigned at build time below, before any button can be clicked.
		materialDialogControllerBuilder.setPositiveButton(R.string.validate_delition, new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				deleteSelectedIssues();

				libraryView.hideDelitionViewMode();
				materialDialogController.dismissPopup();
			}
		});
		materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				materialDialogController.dismissPopup();
			}
		});

		materialDialogController = materialDialogControllerBuilder.build();
		materialDialogController.showDialog();
	}

	/**
	 * Delete selected issues.
	 */
	private void deleteSelectedIssues() {

		// Integers in this preferences file are keyed by content id; each deleted on-device issue
		// has its value reset to 0, and all edits are written in one commit after the loop.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		Issue issueToBeDeleted;

		String contentName = "";

		// The tag's content name is the count when several issues are marked, for example "3"; it
		// is the issue description when exactly one is marked, and empty when none are.
		if(issuesToBeDeletedPositions.size() > 1) {
			contentName = String.valueOf(issuesToBeDeletedPositions.size());
		} else if (issuesToBeDeletedPositions.size() == 1) {
			contentName = issuesArrayList.get(issuesToBeDeletedPositions.get(0)).description;
		}

		StatisticManager.sendTag(new StatisticManager.TagBuilder("LIBRARY_DELETE_SUCCESS")
						.withXitiType(StatisticConstants.XitiType.action)
						.withContentName(contentName),
				StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI);

		// Positions are read against the list before the refill below, so the refill must stay
		// after this loop. Issues on the device are deleted; the others have their download
		// cancelled.
		for (Integer issueToBeDeletedPosition : issuesToBeDeletedPositions) {

			issueToBeDeleted = issuesArrayList.get(issueToBeDeletedPosition);

			if(issueAccessFacade.isIssueOnDevice(issueToBeDeleted)) {

				issueAccessFacade.deleteOnDeviceIssue(issueToBeDeleted);
				editor.putInt(issueToBeDeleted.contentId, 0);
			} else {
				issueAccessFacade.cancelOneDownload(issueToBeDeleted);
			}
		}

		editor.commit();

		fillLibraryArrayListWithIssues();
		fillAllIssueViewAdaptersWithDataFromModel();

		// Positions are cleared after the refill because they no longer match the new list.
		if(!issuesToBeDeletedPositions.isEmpty()) {
			issuesToBeDeletedPositions.clear();
		}
	}

	@Override
	void onIssueInstallationError() {
		// An installation error rebuilds the list and the covers from the facade.
		fillLibraryArrayListWithIssues();
		fillAllIssueViewAdaptersWithDataFromModel();
	}

	/**
	 * Show Buy Premium Version Popup.
	 *
	 * @param issue Issue to buy.
	 */
	private void showBuyPremiumVersionPopup(final Issue issue) {

		// Accepting starts the purchase, whose callback later queues or launches the issue;
		// declining opens the issue in NO_ENRICHEMENTS mode.
		MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder =
				new MaterialDialogController.MaterialDialogControllerBuilder(libraryView.getContext())
				.withTitle(libraryView.getContext().getString(R.string.app_name))
				.withMessage(libraryView.getContext().getString(R.string.opening_free_version_message));

		materialDialogControllerBuilder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				singleItemPurchaseHandler.purchaseIssue(issue);
				materialDialogController.dismissPopup();
			}
		});
		materialDialogControllerBuilder.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchIssue(issue, ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS);
				materialDialogController.dismissPopup();
			}
		});

		materialDialogController = materialDialogControllerBuilder.build();
		materialDialogController.showDialog();
	}

	/** callback */

	LibraryView.LibraryViewCallback libraryViewCallback = new LibraryView.LibraryViewCallback() {
		// The delete button only asks for confirmation; nothing is removed until the dialog's
		// positive button is pressed.
		@Override
		public void onDeleteSelectedIssuesButtonClicked() {
			showConfirmDeletionPopup();
		}
	};

	@Override
	public boolean onBackButtonPressedEventHandled() {
		boolean backPressEventIsHandled;
		// In deletion mode, back clears the marks and leaves that mode, consuming the event.
		// Otherwise the parent decides the result, and the list and covers are rebuilt.
		if(libraryView.isInDelitionMode()) {
			issuesToBeDeletedPositions.clear();
			libraryView.hideDelitionViewMode();
			backPressEventIsHandled = true;

			StatisticManager.sendTag(new StatisticManager.TagBuilder("LIBRARY_DELETE_CANCEL")
							.withXitiType(StatisticConstants.XitiType.navigation),
					StatisticConstants.StatisticType.FLURRY,
					StatisticConstants.StatisticType.XITI);

		} else {
			backPressEventIsHandled = super.onBackButtonPressedEventHandled();
			fillLibraryArrayListWithIssues();
			fillAllIssueViewAdaptersWithDataFromModel();
		}
		return backPressEventIsHandled;
	}
}
