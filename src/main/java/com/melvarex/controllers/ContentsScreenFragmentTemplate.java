/*
 * Shows a list of magazine issue covers and a details view for one issue, and keeps both in step
 * with downloads. A subclass builds the view; onCreateView then turns each entry of
 * issuesArrayList into an IssueViewAdapter at the same index and hands the list to the view.
 * Tapping a cover opens the details view and sends statistics tags. The IssueAccessFacade callback
 * finds the affected cover through getIssueIndex, which also maps a supplement to its parent
 * issue, and redraws it. The selected position is saved across recreation only while the details
 * view is showing, and back first closes the details view.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.homemagazine.DownloadService.DownloadStatus;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.IssueAccessFacade.IssueAccessFacadeCallback;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.ContentsTemplateView.ContentsTemplateViewCallback;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.IssueViewCover.IssueViewAdapter;

import java.util.List;

/**
 * Subclasses create the content view, and they provide issuesArrayList and menuEntry before
 * onCreateView runs, because it reads both.
 */
public abstract class ContentsScreenFragmentTemplate extends ContentBaseFragment implements
        ContentsTemplateViewCallback {

    IssueAccessFacade issueAccessFacade;
    /**
     * Index i here is index i in the view's adapter list and the cover position, which every
     * lookup in this class relies on.
     */
    List<Issue> issuesArrayList;
    private ContentsTemplateView contentsView;

    MenuEntry menuEntry;

    /**
     * -1 means no issue is selected; otherwise it is an index into issuesArrayList.
     */
    private int selectedIssuePosition = -1;
    private LazyImageLoader lazyImageLoader;
    private SecureDataHandler secureDataHandler;
    private IssueDetailsViewController issueDetailsViewController;
    protected GenericMagDataHolder genericMagDataHolder;

    public abstract ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        // The callback is registered on the shared facade, so this fragment receives download
        // events from now on.
        issueAccessFacade.setIssueAccessFacadeCallback(issueAccessFacadeCallback);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // The content view must exist before the adapters are filled and before the details
        // controller is built from its issue details view.
        contentsView = onCreateContentView(inflater, container, savedInstanceState);
        fillAllIssueViewAdaptersWithDataFromModel();

        issueDetailsViewController = new IssueDetailsViewController(contentsView.getIssueDetailsView());
        contentsView.getIssueDetailsView().setBackButtonCallback(this);

        lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getActivity());

        // Details are reopened only when the saved position is not -1, which onSaveInstanceState
        // writes only while the details view was showing; the position must still be valid in
        // issuesArrayList.
        if (savedInstanceState != null) {
            selectedIssuePosition = savedInstanceState.getInt("selectedIssuePosition", -1);
            if (selectedIssuePosition != -1) {
                issueDetailsViewController.fillIssueDetailsViewWithData(issuesArrayList.get(selectedIssuePosition));
                contentsView.showDetailsView();
            }
        }

        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager()
                .sendScreenNameTag(menuEntry.entryAction);

        return contentsView;
    }

    /** fill the issue view adapters with data from model and hand them to the content list */
    void fillAllIssueViewAdaptersWithDataFromModel() {
        // fillOneIssueAdapterFromIssueModel reads resources, which needs the fragment attached;
        // when detached, the existing adapter list is left as it is.
        if (isAdded()) {//still attached to the activity
            // The list is rebuilt from scratch, so adapter i always comes from issue i.
            if (!contentsView.issueViewAdaptersListFromModel.isEmpty()) {
                contentsView.issueViewAdaptersListFromModel.clear();
            }
            for (int i = 0; i < issuesArrayList.size(); i++) {
                IssueViewAdapter issueViewAdapter = new IssueViewAdapter();
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, issuesArrayList.get(i), i);

                contentsView.issueViewAdaptersListFromModel.add(issueViewAdapter);
            }
            contentsView.fillContentListWithData(contentsView.issueViewAdaptersListFromModel);
        }
    }

    protected void fillOneIssueAdapterFromIssueModel(IssueViewAdapter issueViewAdapter, Issue issue, int position) {
        // The description is set even when detached; every other field needs resources and is
        // skipped then.
        issueViewAdapter.description = issue.description;

        if (isAdded()) {
            // Only the first entry of an "à la une" menu with enough issues gets the header
            // treatment and its HD cover; if the resource value were 3 and the list held 2 issues,
            // issue 0 would use the normal cover.
            if (position == 0 && menuEntry.isALaUneMenu
                    && issuesArrayList.size() >= getResources().getInteger(R.integer.minimum_number_of_issues_to_show_header)) {//a la une header case
                // An empty or null HD URL falls back to the standard cover.
                if (issue.coverURLHD != null && !issue.coverURLHD.isEmpty()) {
                    issueViewAdapter.coverURL = issue.coverURLHD;
                } else {
                    issueViewAdapter.coverURL = issue.coverURL;
                }
            } else {
                issueViewAdapter.coverURL = issue.coverURL;
            }

            issueViewAdapter.hideIssuePrice = AppParameters.HIDE_ISSUES_PRICES;
            issueViewAdapter.coverTimestamp = issue.coverTimestamp;
            issueViewAdapter.isIssueBlurred = !issue.isEnabled;
            // && binds tighter than ||, so the null check only guards the two supplement tests; an
            // issue counts as in progress when it or its supplement is queued or downloading.
            if (issueAccessFacade.isIssueInPendingQueue(issue) || issueAccessFacade.isIssueDownloading(issue)
                    || issue.supplement != null
                    && (issueAccessFacade.isIssueInPendingQueue(issue.supplement) || issueAccessFacade
                            .isIssueDownloading(issue.supplement))) {
                //this is pending or being downloaded
                issueViewAdapter.isInProgress = true;
            }
            else {
                issueViewAdapter.isInProgress = false;
            }

            if (isAdded()) {
                putIssueStateInViewAdapter(issueViewAdapter, issue);
            }

            // Downloading takes precedence over queued: a bar with the facade's current progress,
            // against the waiting text with no bar.
            if (issueAccessFacade.isIssueDownloading(issue)
                    || issue.supplement != null && (issueAccessFacade.isIssueDownloading(issue.supplement))) {
                //this is being downloaded
                issueViewAdapter.showProgressBar = true;
                issueViewAdapter.progressMessage = getResources().getString(R.string.loading_in_progress);
                issueViewAdapter.progress = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
            }
            else if (issueAccessFacade.isIssueInPendingQueue(issue) || issue.supplement != null
                    && (issueAccessFacade.isIssueInPendingQueue(issue.supplement))) {
                issueViewAdapter.showProgressBar = false;
                issueViewAdapter.progressMessage = getResources().getString(R.string.loading_waiting);
            }
        }
    }

    @Override
    public void onIssueClicked(int position) {
        // The position is kept so back handling and state saving can find this issue again.
        selectedIssuePosition = position;
        issueDetailsViewController.fillIssueDetailsViewWithData(issuesArrayList.get(position));
        contentsView.showDetailsView();

        // The same action is reported twice: a content tag for Flurry, and one with category and
        // action type for XiTi.
        StatisticManager.sendTag(new TagBuilder("EDITION").withContentName(issuesArrayList.get(position).contentName),
                StatisticConstants.StatisticType.FLURRY);
        StatisticManager.sendTag(new TagBuilder("EDITION").withCategoryName(menuEntry.entryAction)
                .withContentName(issuesArrayList.get(position).contentName).withXitiType(XitiType.action),
                StatisticConstants.StatisticType.XITI);

    }

    /**
     * The checks run in order, so an issue already on the device shows "read" even if it is free
     * or unpaid; an unowned paid issue shows its price, and an owned one not on the device shows
     * "download".
     */
    private void putIssueStateInViewAdapter(IssueViewAdapter issueViewAdapter, Issue issue) {
        if (issueAccessFacade.isIssueOnDevice(issue)) {
            issueViewAdapter.issueState = getString(R.string.read);
        }
        else if (issue.isFree) {
            issueViewAdapter.issueState = getString(R.string.free);
        }
        else if (!issue.isFree
                && !secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issue)) {
            issueViewAdapter.issueState = secureDataHandler.getPriceForProductId(issue.productId);
        }
        else {
            issueViewAdapter.issueState = getString(R.string.download);
        }
    }

    /**
     * The three fields are shared between the callbacks and overwritten on each event.
     */
    private IssueAccessFacadeCallback issueAccessFacadeCallback = new IssueAccessFacadeCallback() {
        private int downloadingIssuePosition = -1;
        IssueViewCover downloadingIssueView;
        IssueViewAdapter issueViewAdapter;

        @Override
        public void issueStartDownloading(Issue startedIssue) {
            // For a supplement this is the parent issue's index, since getIssueIndex matches
            // supplements too.
            downloadingIssuePosition = getIssueIndex(startedIssue);
            // View index 1 is the details view; only then are the issue or supplement controls
            // told about the start.
            if (contentsView.getShowingViewIndex() == 1) {//details view is showing
                if (startedIssue.isSupplement) {
                    issueDetailsViewController.supplementViewController.onIssueStartDownloading();
                }
                else {
                    issueDetailsViewController.issueViewController.onIssueStartDownloading();
                }
            }

            downloadingIssueView = contentsView.getIssueViewAtPosition(downloadingIssuePosition);
            fillDownloadedIssueCoverViewWithData(startedIssue);
            updateProgressOnCover();
        }

        @Override
        public void reportDownloadProgress() {

            if (isAdded()) {//still attached to the activity
                // The cover update is posted to the UI thread, whatever thread reports progress,
                // because views may only be changed there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressOnCover();
                    }
                });
            }
        }

        void updateProgressOnCover() {
            // The position is looked up again from the facade's current download, not from the
            // last start event; nothing happens when no download is active.
            Issue currentDownloadingIssue = issueAccessFacade.getCurrentlyDownloadedIssue();
            if (currentDownloadingIssue != null) {
                downloadingIssuePosition = getIssueIndex(currentDownloadingIssue);
                if (issueDetailsViewController.getSelectedIssue() != null) {
                    issueDetailsViewController.updateProgressBars();
                }
                downloadingIssueView = contentsView.getIssueViewAtPosition(getIssueIndex(currentDownloadingIssue));

                // A cover that is not currently present, or an issue not in this list (index -1),
                // is skipped.
                if (downloadingIssueView != null && !contentsView.issueViewAdaptersListFromModel.isEmpty()
                        && downloadingIssuePosition != -1) {
                    issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(downloadingIssuePosition);
                    issueViewAdapter.progress = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
                    downloadingIssueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
                }
            }
        }

        @Override
        public void issueHasBeenDownloaded(Issue downloadedIssue) {
            if (contentsView.getShowingViewIndex() == 1) {
                if (downloadedIssue.isSupplement) {
                    issueDetailsViewController.supplementViewController.onIssueDownloadComplete();
                }
                else {
                    issueDetailsViewController.issueViewController.onIssueDownloadComplete();
                }
            }

            fillDownloadedIssueCoverViewWithData(downloadedIssue);
        }

        private void fillDownloadedIssueCoverViewWithData(Issue downloadedIssue) {
            int currentlyDownloadedIssueIndex = getIssueIndex(downloadedIssue);
            Issue realIssue = downloadedIssue;

            // A supplement's cover is its parent issue's, so the parent model is used to rebuild
            // the adapter; when no match exists, the downloaded issue itself is kept.
            if (downloadedIssue.isSupplement && currentlyDownloadedIssueIndex != -1) {
                realIssue = issuesArrayList.get(currentlyDownloadedIssueIndex);
            }
            downloadingIssueView = contentsView.getIssueViewAtPosition(currentlyDownloadedIssueIndex);

            // The adapter at that index is refilled in place, so the list keeps the updated state
            // for later redraws.
            if (downloadingIssueView != null) {
                issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(currentlyDownloadedIssueIndex);
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, realIssue, currentlyDownloadedIssueIndex);

                downloadingIssueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
            }
        }

        @Override
        public void issueDownloadError(Issue downloadedIssue, DownloadStatus downloadStatus) {
            // A failure notifies the details view and shows a network error toast if still
            // attached; a cancellation only notifies the details view.
            if (downloadStatus == DownloadStatus.FAILED) {
                if (contentsView.getShowingViewIndex() == 1) {
                    if (downloadedIssue.isSupplement) {
                        issueDetailsViewController.supplementViewController.onIssueDownloadFailed();
                    }
                    else {
                        issueDetailsViewController.issueViewController.onIssueDownloadFailed();
                    }
                }
                if (isAdded()) {//still attached to the activity
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_network),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (downloadStatus == DownloadStatus.CANCELLED) {
                if (contentsView.getShowingViewIndex() == 1) {
                    if (downloadedIssue.isSupplement) {
                        issueDetailsViewController.supplementViewController.onIssueDownloadCancelled();
                    }
                    else {
                        issueDetailsViewController.issueViewController.onIssueDownloadCancelled();
                    }
                }
            }
            // For any status, the cover is redrawn from the model and the subclass hook runs
            // afterwards.
            fillDownloadedIssueCoverViewWithData(downloadedIssue);
            onIssueInstallationError();
        }

    };

    /**
     * Called once after each download error, after the affected cover has been redrawn.
     */
    abstract void onIssueInstallationError();

    /**
     * Linear scan returning the first index whose issue, or whose supplement, has the same
     * contentId; for a list [A with supplement S, B], S gives 0 and an unknown id gives -1.
     * TextUtils.equals is null-safe, so two null ids also match.
     */
    private int getIssueIndex(Issue issue) {
        boolean getIssueIndexFromIssueOrSupplement;

        for (int i = 0; i < issuesArrayList.size(); i++) {

            if (TextUtils.equals(issue.contentId, issuesArrayList.get(i).contentId)
                    || issuesArrayList.get(i).supplement != null
                    && TextUtils.equals(issue.contentId, issuesArrayList.get(i).supplement.contentId)) {
                //match either the issue itself or its supplement
                getIssueIndexFromIssueOrSupplement = true;
            }
            else {
                getIssueIndexFromIssueOrSupplement = false;
            }

            if (getIssueIndexFromIssueOrSupplement) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writing -1 when the list is showing stops a restore from reopening the details view.
        if (contentsView.getShowingViewIndex() == 1) {
            outState.putInt("selectedIssuePosition", selectedIssuePosition);
        }
        else {
            outState.putInt("selectedIssuePosition", -1);
        }
    }

    @Override
    public boolean onBackButtonPressedEventHandled() {
        // While the details view is showing, back is consumed here: the first cover's image is
        // reset and the list is shown again.
        if (contentsView.getShowingViewIndex() == 1) {
            IssueViewCover aLaUneCoverView = contentsView.getIssueViewAtPosition(0);
            if (aLaUneCoverView != null) {
                aLaUneCoverView.getCoverImageView().reinitialise();
            }
            contentsView.showPrevious();
            GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager()
                    .sendScreenNameTag(menuEntry.entryAction);
            // The selected cover's adapter is rebuilt from the details controller's issue so the
            // list matches the current model before it is redrawn.
            if (selectedIssuePosition < contentsView.issueViewAdaptersListFromModel.size()) {
                IssueViewAdapter issueViewAdapter = contentsView.issueViewAdaptersListFromModel
                        .get(selectedIssuePosition);
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, issueDetailsViewController.getSelectedIssue(),
                        selectedIssuePosition);

                if (contentsView.getIssueViewAtPosition(selectedIssuePosition) != null) {
                    contentsView.getIssueViewAtPosition(selectedIssuePosition).fillViewWithData(issueViewAdapter,
                            lazyImageLoader);
                }

            }

            return true;
        }
        // With the list already showing, the selection is cleared and the base class decides.
        selectedIssuePosition = -1;
        return super.onBackButtonPressedEventHandled();
    }
}
