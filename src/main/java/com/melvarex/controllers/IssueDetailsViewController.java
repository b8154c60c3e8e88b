/*
 * Drives an issue details screen for one selected Issue: each fill works out whether the issue is
 * owned, configures the view through an adapter, and fills one XL sub-controller for the issue and
 * another for its supplement when there is one. Purchase requests from the sub-controllers, the
 * main activity delegate and the popups are routed to a single SingleItemPurchaseHandler, always
 * for the selected issue. When that handler reports a finished purchase, the screen is refilled
 * and any missing parts of the bought issue are queued for download. The callbacks and
 * updateProgressBars read selectedIssue, so a fill must come first.
 */
package com.melvarex.controllers;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.SingleItemPurchaseHandler;
import com.melvarex.views.IssueDetailsView;
import com.melvarex.widget.MaterialDialogController;

public class IssueDetailsViewController {

    IssueViewXLController issueViewController;
    IssueViewXLController supplementViewController;
    /**
     * Holds the popup most recently built; each popup method overwrites it so that its button
     * listeners dismiss the dialog on screen.
     */
    private MaterialDialogController materialDialogController;
    private IssueDetailsView issueDetailsView;
    private Issue selectedIssue;
    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private SingleItemPurchaseHandler singleItemPurchaseHandler;
    /**
     * Recomputed on every fill, with free issues counted as owned; showDialogBeforeLaunchingIssue
     * reads it later.
     */
    private boolean isIssueOwned;

    public IssueDetailsViewController(IssueDetailsView issueDetailsView) {
        this.issueDetailsView = issueDetailsView;
        // Field initializers run before the constructor body, so the anonymous callback assigned
        // below is already non-null here.
        issueDetailsView.setIssueDetailsViewCallback(issueDetailsViewCallback);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        issueViewController = new IssueViewXLController(issueDetailsView.issueLayout);
        supplementViewController = new IssueViewXLController(issueDetailsView.supplementLayout);
        singleItemPurchaseHandler = new SingleItemPurchaseHandler();
    }

    public void fillIssueDetailsViewWithData(Issue selectedIssue) {
        this.selectedIssue = selectedIssue;

        // Ownership is checked against the menu action currently selected in the shared data
        // holder, not just the issue.
        isIssueOwned = selectedIssue.isFree || secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, selectedIssue);

        IssueDetailsView.IssueDetailsViewAdapter issueDetailsViewAdapter = issueDetailsView.new IssueDetailsViewAdapter();
        issueDetailsViewAdapter.showSupplement = selectedIssue.supplement != null;
        // The already-member button appears only for the EDITOR subscription type, and the
        // subscription button only when at least one subscription exists.
        issueDetailsViewAdapter.showAlreadyMemberButton = (AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR);
        issueDetailsViewAdapter.showSubscriptionButton = !genericMagDataHolder.subscriptionsList.isEmpty();

        issueDetailsView.fillIssueDetailsViewWithDataFromAdapter(issueDetailsViewAdapter);

        issueViewController.fillViewAdapterWithData(selectedIssue, false, isIssueOwned);
        issueViewController.setPurchaseIssueActionCallback(purchaseIssueActionCallback);
        // Only the main issue's bottom button is hidden when owned; the supplement view is just
        // told the ownership flag.
        if (isIssueOwned)
            issueViewController.issueViewXL.hideBottomButton();
        if (selectedIssue.supplement != null) {
            supplementViewController.fillViewAdapterWithData(selectedIssue.supplement, true, isIssueOwned);
            supplementViewController.setPurchaseIssueActionCallback(purchaseIssueActionCallback);
        }

        ((MainActivity)issueDetailsView.getContext()).setHandleIssuePurchaseDelegate(handleIssuePurchaseDelegate);
        singleItemPurchaseHandler.setSingleItemPurchaseHandlerCallback(singleItemPurchaseHandlerCallback);

        issueDetailsView.animateIssueDetailsView();

        //google analytics tracking
        genericMagDataHolder.getGoogleAnalyticsManager().sendScreenNameTag(String.format("%s:%s"
                , genericMagDataHolder.currentlySelectedMenuAction
                , selectedIssue.contentId));
    }

    public Issue getSelectedIssue() {
        return selectedIssue;
    }

    /**
     * Shown when billing delivers enrichments and the issue is not owned: accepting buys the
     * selected issue, declining opens it without enrichments.
     */
    private void showBuyPremiumVersionPopup(){
        MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(issueDetailsView.getContext())
                .withTitle(issueDetailsView.getContext().getString(R.string.app_name))
                .withMessage(issueDetailsView.getContext().getString(R.string.opening_free_version_message));
        materialDialogControllerBuilder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleItemPurchaseHandler.purchaseIssue(selectedIssue);
                materialDialogController.dismissPopup();
            }
        });
        materialDialogControllerBuilder.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                issueViewController.launchIssue(ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS);
                materialDialogController.dismissPopup();
            }
        });
        // Assigned before showing because the click listeners, which run later, dismiss through
        // this field.
        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }

    /**
     * Offers only a buy button, and it buys the selected issue rather than the supplement.
     */
    private void showBuyIssueBeforeDownloadingSupplementPopup(){
        MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(issueDetailsView.getContext())
                .withTitle(issueDetailsView.getContext().getString(R.string.app_name))
                .withMessage(issueDetailsView.getContext().getString(R.string.buy_issue_to_access_supplement));
        materialDialogControllerBuilder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleItemPurchaseHandler.purchaseIssue(selectedIssue);
                materialDialogController.dismissPopup();
            }
        });
        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }

    private PurchaseIssueActionCallback purchaseIssueActionCallback = new PurchaseIssueActionCallback(){
        @Override
        public void onPurchaseIssue(Issue issue) {
            // A request whose content id matches the selected issue buys it directly; any other
            // id, such as the supplement's, shows the buy-issue-first popup instead.
            if(TextUtils.equals(selectedIssue.contentId, issue.contentId))
                singleItemPurchaseHandler.purchaseIssue(selectedIssue);
            else
                showBuyIssueBeforeDownloadingSupplementPopup();
        }

        @Override
        public boolean showDialogBeforeLaunchingIssue() {
            boolean showDialog = false;

            // Returns true only when the premium popup was shown, signalling to the caller that a
            // dialog has taken over the launch.
            if(AppParameters.BILLING_DELIVERS_ENRICHEMENTS && !isIssueOwned) {
                showBuyPremiumVersionPopup();
                showDialog = true;
            }

            return showDialog;
        }
    };

    private IssueDetailsView.IssueDetailsViewCallback issueDetailsViewCallback = new IssueDetailsView.IssueDetailsViewCallback(){

        @Override
        public void onSubscriptionButtonClicked() {
            new SubscriptionCommand(issueDetailsView.getContext(), SubscriptionCommand.SubscriptionSection.STORE).executeAfterMenuClosed(false);
        }

        @Override
        public void onAlreadyMemeberButtonClicked() {
            new SubscriptionCommand(issueDetailsView.getContext(), SubscriptionCommand.SubscriptionSection.EDITOR).executeAfterMenuClosed(false);
        }
    };

    private SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback = new SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback(){
        // Shared between the two callbacks: created when consumption starts and cancelled when the
        // purchase finishes.
        ProgressDialog progressDialog;

        @Override
        public void onIssueConsumptionStarted() {
            progressDialog = new ProgressDialog(issueDetailsView.getContext());
            progressDialog.setMessage(issueDetailsView.getContext().getString(R.string.finalising_paiement));
            // Not cancelable, so the user cannot dismiss it while payment is being finalised.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onIssuePurchaseFinished(Issue issue) {
            // Null check covers a finish reported without a prior start.
            if (null != progressDialog)
                progressDialog.cancel();

            // Refilling with selectedIssue recomputes ownership, so the bottom buy button is
            // hidden once the purchase is recorded.
            fillIssueDetailsViewWithData(selectedIssue);

            // Parts are cleared and rebuilt: the document only if absent from the device, plus
            // enrichments and reflow when flagged. For example, an issue already on the device
            // with enrichments but no reflow queues only ENRICHEMENT.
            issue.clearToBeDownloadedParts();
            if (!IssueAccessFacade.getIssueAccessFacade().isIssueOnDevice(issue)) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
            }

            if(issue.hasEnrichments) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
            }

            if(issue.hasReflow) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
            }

            // Nothing is queued when no part was added.
            if(issue.issueHasPartsToBeDownloaded()){
                IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
            }
        }
    };

    private MainActivity.HandleIssuePurchaseDelegate handleIssuePurchaseDelegate = new MainActivity.HandleIssuePurchaseDelegate(){
        @Override
        public void onActionPurchaseActivated(String issueContentId) {
            // The content id passed in is not used; the purchase is always for the selected issue.
            singleItemPurchaseHandler.purchaseIssue(selectedIssue);
        }
    };

    /**
     * Implemented by this controller and handed to both XL sub-controllers: one method asks to buy
     * a given issue, the other lets a launch be intercepted by a dialog.
     */
    public interface PurchaseIssueActionCallback{
        public void onPurchaseIssue(Issue issue);
        public boolean showDialogBeforeLaunchingIssue();
    }

    /**
     * Refreshes the supplement's bars only when the selected issue has a supplement, and needs a
     * prior fill because it dereferences selectedIssue.
     */
    public void updateProgressBars(){
        issueViewController.updateProgressBars();
        if (selectedIssue.supplement != null)
            supplementViewController.updateProgressBars();
    }
}
