/*
 * Binds one Issue to an IssueViewXL: it fills the view with cover and description, derives the
 * label and action of a top and an optional bottom button from ownership, the supplement flag and
 * the download status reported by IssueAccessFacade, and routes button and cover clicks to
 * purchase, download, cancel or read. Every path that changes download state ends in
 * showProgressBarsAndSetButtonState, which asks the facade again, so the buttons follow the queue.
 * The download lifecycle methods send statistics tags and then refresh. fillViewAdapterWithData
 * must run before any click or lifecycle call, because issue and the button states are set only
 * through it.
 */
package com.melvarex.controllers;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.IssueViewXL;

public class IssueViewXLController {

	/**
	 * The action a button performs right now; the click handlers switch on the stored state, so
	 * the label shown and the action taken come from the same refresh.
	 */
	public enum ButtonState {
		DOWNLOAD,
		CANCEL,
		READ,
		BUY,
	}

	IssueViewXL issueViewXL;

	/**
	 * May be replaced in updateProgressBars by the facade's currently downloading instance.
	 */
	private Issue issue;
	private boolean isIssueOwned;
	private boolean issueIsASupplement;
	private IssueDetailsViewController.PurchaseIssueActionCallback purchaseIssueActionCallback;
	private SecureDataHandler secureDataHandler;
	private IssueAccessFacade issueAccessFacade;
	private GoogleAnalyticsManager googleAnalyticsManager;
	
	private String categoryName;

	/**
	 * Assigned only in determineTopButtonState and null until the first refresh; the click
	 * handlers switch on it, so a click before fillViewAdapterWithData would fail.
	 */
	private ButtonState topButtonState;
	private ButtonState bottomButtonState;
	/**
	 * Set by a click handler just before a download is queued and read later by
	 * onIssueStartDownloading, so the event carries the kind of download last clicked.
	 */
	private String googleAnalyticsDownloadLabel;
	private ReadIssueCommand command;
	
	/**
	 * Field initializers run before this body, so issueViewXLCallback is already built when it is
	 * registered with the view.
	 */
	public IssueViewXLController(IssueViewXL xlView) {
		issueViewXL = xlView;
		issueViewXL.setIssueViewXLCallback(issueViewXLCallback);
		issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		googleAnalyticsManager = GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager();
	}

	public void setPurchaseIssueActionCallback(IssueDetailsViewController.PurchaseIssueActionCallback callback) {
		purchaseIssueActionCallback = callback;
	}

	/**
	 * Records the selected menu action as the category used by later Xiti tags, and takes the HD
	 * cover unless it is null or empty, falling back to the standard cover.
	 */
	void fillViewAdapterWithData(Issue issue, boolean isXLCoverASupplement, boolean isIssueOwned) {

		categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
		// IssueViewXLAdapter is a non-static inner class of the view, so it must be created
		// through the view instance.
		IssueViewXL.IssueViewXLAdapter viewAdapter = issueViewXL.new IssueViewXLAdapter();

		this.issue = issue;
		this.isIssueOwned = isIssueOwned;
		this.issueIsASupplement = isXLCoverASupplement;

		viewAdapter.isXLCoverASupplement = isXLCoverASupplement;
		viewAdapter.issueDescription = issue.description;

		if (issue.coverURLHD != null && ! issue.coverURLHD.equals("")) {
			viewAdapter.issueCoverURL = issue.coverURLHD;
		}
		else viewAdapter.issueCoverURL = issue.coverURL;

		viewAdapter.issueCoverTimestamp = issue.coverTimestamp;
		issueViewXL.fillViewWithDataFromAdapter(viewAdapter);

		// Buttons and bar visibility are set first, then the progress values for an issue that is
		// already downloading.
		showProgressBarsAndSetButtonState();
		updateProgressBars();
	}

	/**
	 * Clears earlier selections so a previous document-only request does not shape this one; the
	 * document is always queued, enrichments and reflow only when the issue has them. Example:
	 * hasEnrichments true and hasReflow false gives DOCUMENT and ENRICHEMENT.
	 */
	void downloadCompleteIssue() {
		issue.clearToBeDownloadedParts();
		issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);

		if (issue.hasEnrichments) {
			issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
		}

		if (issue.hasReflow) {
			issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
		}

		launchIssueDownload();
	}

	/**
	 * Refreshes right after queueing so the button turns to CANCEL while the issue is still
	 * pending.
	 */
	void launchIssueDownload() {
		issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
		showProgressBarsAndSetButtonState();
	}
	
	private void cancelIssueDownload() {
		issueAccessFacade.cancelOneDownload(issue);
		showProgressBarsAndSetButtonState();
	}

	/**
	 * Refreshes the buttons when the read command reports that the issue is about to be updated.
	 */
	private ReadIssueCommand.ReadIssueCommandCallback readIssueCommandCallback = new ReadIssueCommand.ReadIssueCommandCallback() {
		@Override
		public void issueWillBeUpdated() {
			showProgressBarsAndSetButtonState();
		}
	};

	/**
	 * Sends READ_CONTENT to Flurry with the publication date and to Xiti with the category, then
	 * runs a new ReadIssueCommand each time in the given play mode.
	 */
	void launchIssue(ReadIssueCommand.IssuePlayMode playMode) {
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("READ_CONTENT")
				.withContentName(issue.contentName)
				.withContentDate(issue.publicationDate),

				StatisticConstants.StatisticType.FLURRY);
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("READ_CONTENT")
				.withXitiType(StatisticConstants.XitiType.action)
				.withCategoryName(categoryName)
				.withContentName(issue.contentName),
				StatisticConstants.StatisticType.XITI);
		command = new ReadIssueCommand(issueViewXL.getContext());
		command.execute(issue, playMode, readIssueCommandCallback);
	}

	/**
	 * Does nothing unless this issue is downloading; the secondary bar then shows the first part
	 * still incomplete, checked in the order document, enrichments, reflow.
	 */
	void updateProgressBars() {
		if (issueAccessFacade.isIssueDownloading(issue)) {
			// From here on the part flags and sizes come from the facade's downloading instance.
			issue = issueAccessFacade.getCurrentlyDownloadedIssue();
			issueViewXL.setIssuePrimaryProgressBarProgress(issueAccessFacade.getCurrentlyDownloadedIssueProgress());

			if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)
					&& issueAccessFacade.getDownloadedDataOfMz() < issue.documentSize) {

				// progress within the chunk currently being downloaded
				int currentMzData = (int) (issueAccessFacade.getDownloadedDataOfMz() % AppParameters.CONTENT_CHUNK_SIZE);
				// Percent of the current chunk. Example: with a chunk size of 1,000,000 bytes and
				// 2,500,000 downloaded, the remainder is 500,000 and the progress is 50.
				int progress = (int) ((currentMzData*100)/AppParameters.CONTENT_CHUNK_SIZE);

				// Remaining and total sizes are divided by 1024*1024 to give megabytes for the
				// remaining_data label.
				float toDOwnloadInMo = (issue.documentSize - issueAccessFacade.getDownloadedDataOfMz())/(1024*1024);
				// A remaining value of exactly zero is shown as 1.
				if (toDOwnloadInMo == 0) toDOwnloadInMo = 1;

				float totalInMo = issue.documentSize/(1024 * 1024);

				issueViewXL.setIssueSecondaryProgressBarProgress(
						progress,
						String.format(issueViewXL.getContext().getString(R.string.remaining_data),toDOwnloadInMo,totalInMo));
			}
			else if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT)
					&& issueAccessFacade.getDownloadedDataOfEnrichments() < issue.enrichmentsSize) {
				// Multiplying by 100L keeps the product in long range; the guard above means
				// downloaded is below enrichmentsSize, so the percent stays under 100. Example:
				// 3,000,000 of 12,000,000 bytes gives 25.
				int progress = (int) ((issueAccessFacade.getDownloadedDataOfEnrichments() * 100L) / issue.enrichmentsSize);

				issueViewXL.setIssueSecondaryProgressBarProgress(
						progress,
						String.format(issueViewXL.getContext().getString(R.string.loading_enrichments), progress));
			}
			else if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)
					&& issueAccessFacade.getDownloadedDataOfReflow() < issue.reflowSize){
				// Same calculation as for enrichments, using the reflow counters and size.
				int progress = (int) ((issueAccessFacade.getDownloadedDataOfReflow() * 100L) / issue.reflowSize);

				issueViewXL.setIssueSecondaryProgressBarProgress(
						progress,
						String.format(issueViewXL.getContext().getString(R.string.loading_reflow), progress));
			}
		}
	}
	
	/**
	 * Sends DOWNLOAD_EDITION to Flurry and Xiti, plus a Google Analytics event labelled with the
	 * kind chosen at click time, then refreshes.
	 */
	void onIssueStartDownloading() {
		
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION")
				.withContentName(issue.contentName)
				.withContentDate(issue.publicationDate),

				StatisticConstants.StatisticType.FLURRY);
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION")
				.withXitiType(StatisticConstants.XitiType.action)
				.withCategoryName(categoryName)
				.withContentName(issue.contentName),
				StatisticConstants.StatisticType.XITI);
		googleAnalyticsManager.sendEvent(
				"Download",
				"DOWNLOAD_EDITION",
				googleAnalyticsDownloadLabel
				);

		showProgressBarsAndSetButtonState();
	}
	
	/**
	 * Success tags use the Xiti navigation type rather than action; the refresh then typically
	 * moves the button to READ.
	 */
	void onIssueDownloadComplete() {
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION_SUCCESS")
				.withContentName(issue.contentName),

				StatisticConstants.StatisticType.FLURRY);
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION_SUCCESS")
				.withXitiType(StatisticConstants.XitiType.navigation)
				.withCategoryName(categoryName)
				.withContentName(issue.contentName),
				StatisticConstants.StatisticType.XITI);
		
		showProgressBarsAndSetButtonState();
	}
	
	/**
	 * Cancel tags, then a refresh so the buttons leave the CANCEL state.
	 */
	void onIssueDownloadCancelled() {
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION_CANCEL")
				.withContentName(issue.contentName),

				StatisticConstants.StatisticType.FLURRY);
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION_CANCEL")
				.withXitiType(StatisticConstants.XitiType.navigation)
				.withCategoryName(categoryName)
				.withContentName(issue.contentName),
				StatisticConstants.StatisticType.XITI);
		
		showProgressBarsAndSetButtonState();
	}
	
	/**
	 * Failure tags, then a refresh from whatever state the facade now reports.
	 */
	void onIssueDownloadFailed() {
		//STATS
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION_FAILURE")
				.withContentName(issue.contentName),

				StatisticConstants.StatisticType.FLURRY);
		StatisticManager.sendTag(
				new StatisticManager.TagBuilder("DOWNLOAD_EDITION_FAILURE")
				.withXitiType(StatisticConstants.XitiType.navigation)
				.withCategoryName(categoryName)
				.withContentName(issue.contentName),
				StatisticConstants.StatisticType.XITI);
		
		showProgressBarsAndSetButtonState();
	}

	/**
	 * Single refresh point: bar visibility first, then the top button, then the bottom button.
	 */
	private void showProgressBarsAndSetButtonState() {
		showProgressBars();
		determineTopButtonState();
		determineBottomButtonState();
	}

	/**
	 * The colour is reset to DEFAULT on every refresh and set to GREY only for CANCEL. Owned
	 * issues get CANCEL while downloading or pending, READ when on the device, else DOWNLOAD;
	 * issues not owned always get BUY.
	 */
	private void determineTopButtonState() {

		issueViewXL.setTopButtonColor(IssueViewXL.ButtonColor.DEFAULT);
		
		if (isIssueOwned) {
			if (issueAccessFacade.isIssueDownloading(issue)
					|| issueAccessFacade.isIssueInPendingQueue(issue)) {
				topButtonState = ButtonState.CANCEL;
				issueViewXL.setTopButtonColor(IssueViewXL.ButtonColor.GREY);
			}
			else {
				if (issueAccessFacade.isIssueOnDevice(issue)) topButtonState = ButtonState.READ;
				else topButtonState = ButtonState.DOWNLOAD;
			}

			issueViewXL.setTopButtonText(getTextForTopButtonFromState(topButtonState));
		}
		else {
			topButtonState = ButtonState.BUY;
			// BUY label followed by the price looked up for the issue's product id.
			String topButtonText = String.format(
					"%s %s",
					getTextForTopButtonFromState(topButtonState),
					secureDataHandler.getPriceForProductId(issue.productId));

			issueViewXL.setTopButtonText(topButtonText);
		}
	}

	/**
	 * The bottom button exists only for a regular issue the user does not own, and only when
	 * billing delivers enrichments or the issue has a positive preview duration; its state never
	 * becomes BUY.
	 */
	private void determineBottomButtonState() {
		boolean showBottomButton = false;

		if (!issueIsASupplement && (!isIssueOwned)) {
			if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS
					|| issue.previewDurationInSeconds > 0) {
				showBottomButton = true;
			}
		}

		if (showBottomButton) {
			issueViewXL.showBottomButton();

			if (issueAccessFacade.isIssueDownloading(issue)
					|| issueAccessFacade.isIssueInPendingQueue(issue)) {
				bottomButtonState = ButtonState.CANCEL;
			}
			else {
				if (issueAccessFacade.isIssueOnDevice(issue)) bottomButtonState = ButtonState.READ;
				else bottomButtonState = ButtonState.DOWNLOAD;
			}

			issueViewXL.setBottomButtonText(getTextForBottomButtonFromState(bottomButtonState));
		}
		else issueViewXL.hideBottomButton();
	}

	/**
	 * For BUY the label is download for a supplement, interactive_edition when billing delivers
	 * enrichments, and buy otherwise; the other states map to fixed strings.
	 */
	private String getTextForTopButtonFromState(ButtonState buttonState) {

		String topButtonText = null;

		switch (buttonState) {
		case BUY:
			if (issueIsASupplement) {
				topButtonText = issueViewXL.getResources().getString(R.string.download);
			}
			else {
				if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS) {
					topButtonText = issueViewXL.getResources().getString(R.string.interactive_edition);
				}
				else {
					topButtonText = issueViewXL.getResources().getString(R.string.buy);
				}
			}
			break;

		case DOWNLOAD:
			topButtonText = issueViewXL.getResources().getString(R.string.download);
			break;

		case READ:
			topButtonText = issueViewXL.getResources().getString(R.string.read);
			break;

		case CANCEL:
			topButtonText = issueViewXL.getResources().getString(R.string.cancel);
			break;
		}

		return topButtonText;
	}

	/**
	 * With billing delivering enrichments the bottom download is the basic edition; otherwise a
	 * positive preview duration makes it a free extract. Example: billing flag false, preview 120
	 * seconds, not on device gives free_extract. BUY has no case and would yield null.
	 */
	private String getTextForBottomButtonFromState(ButtonState buttonState) {

		String bottomButtonText = null;

		switch (buttonState) {
		case DOWNLOAD:
			if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS) {
				bottomButtonText = issueViewXL.getResources().getString(R.string.basic_edition);
			}
			else {
				if (issue.previewDurationInSeconds > 0) {
					bottomButtonText = issueViewXL.getResources().getString(R.string.free_extract);
				}
				else {
					bottomButtonText = issueViewXL.getResources().getString(R.string.download);
				}
			}
			break;

		case READ:
			if (!AppParameters.BILLING_DELIVERS_ENRICHEMENTS && issue.previewDurationInSeconds > 0) {
				bottomButtonText = issueViewXL.getResources().getString(R.string.read_extract);
			}
			else {
				bottomButtonText = issueViewXL.getResources().getString(R.string.read);
			}
			break;

		case CANCEL:
			bottomButtonText = issueViewXL.getResources().getString(R.string.cancel);
			break;
		}

		return bottomButtonText;
	}

	/**
	 * Both bars are visible only during an active download; otherwise they are hidden and the
	 * waiting overlay follows whether the issue sits in the pending queue.
	 */
	private void showProgressBars() {
		if (issueAccessFacade.isIssueDownloading(issue)) {
			issueViewXL.showIssuePrimaryProgressBar(true);
			issueViewXL.showIssueSecondaryProgressBar(true);
		}
		else {
			issueViewXL.showIssuePrimaryProgressBar(false);
			issueViewXL.showIssueSecondaryProgressBar(false);

			if (issueAccessFacade.isIssueInPendingQueue(issue)) {
				issueViewXL.setWaitingToDownloadOverlay(true);
			}
			else {
				issueViewXL.setWaitingToDownloadOverlay(false);
			}
		}
	}

	/**
	 * Click handler registered with the view in the constructor; each branch acts on the state
	 * stored by the last refresh.
	 */
	IssueViewXL.IssueViewXLCallback issueViewXLCallback = new IssueViewXL.IssueViewXLCallback() {

		@Override
		public void onTopButtonClicked() {
			switch (topButtonState) {
			case BUY:
				purchaseIssueActionCallback.onPurchaseIssue(issue);
				break;

			case DOWNLOAD:
                // On a free device the content id is recorded as a consumable product before the
                // download is queued.
                if (AppParameters.IS_FREE_DEVICE) {
                    secureDataHandler.addConsumableProductContentId(issue.contentId);
                }

                if (issueIsASupplement) googleAnalyticsDownloadLabel = "Supplement";
                else googleAnalyticsDownloadLabel = "Full Issue";

                downloadCompleteIssue();
				break;

			case READ:
				launchIssue(ReadIssueCommand.IssuePlayMode.STANDARD);
				break;

			case CANCEL:
				cancelIssueDownload();
				break;
			}
		}

		@Override
		public void onBottomButtonClicked() {
			// A bottom download queues only the document, never enrichments or reflow.
			switch (bottomButtonState) {
			case DOWNLOAD:
                if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS) googleAnalyticsDownloadLabel = "Basic Edition";
                else googleAnalyticsDownloadLabel = "Issue Preview";

				issue.clearToBeDownloadedParts();
				issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);

				launchIssueDownload();
				break;

			case READ:
				// Preview playback starts only when the purchase callback reports that no dialog
				// is shown first.
				if (! purchaseIssueActionCallback.showDialogBeforeLaunchingIssue())
					launchIssue(ReadIssueCommand.IssuePlayMode.PREVIEW);
				break;

			case CANCEL:
				cancelIssueDownload();
				break;
			}
		}

		@Override
		public void onImageViewClicked() {
			// Same as the top button except that CANCEL has no case, so tapping the cover during a
			// download does nothing.
			switch (topButtonState) {
			case BUY:
				purchaseIssueActionCallback.onPurchaseIssue(issue);
				break;

			case DOWNLOAD:
                if (AppParameters.IS_FREE_DEVICE) {
                    secureDataHandler.addConsumableProductContentId(issue.contentId);
                }

                if (issueIsASupplement) googleAnalyticsDownloadLabel = "Supplement";
                else googleAnalyticsDownloadLabel = "Full Issue";

                downloadCompleteIssue();
				break;

			case READ:
				launchIssue(ReadIssueCommand.IssuePlayMode.STANDARD);
				break;
			}
		}

	};
}
