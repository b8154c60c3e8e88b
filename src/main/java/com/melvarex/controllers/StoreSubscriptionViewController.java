/*
 * Connects a store subscription view to the shared data holder's subscriptionsList and to the
 * shared billing manager. The constructor registers a click callback on the view and a purchase
 * callback on the billing manager. fillViewAdapterWithData adds one row per list entry, in list
 * order. A row's button click then looks up the subscription by that row's position and requests a
 * purchase. The purchase callback writes the returned dates into the matching entries, persists
 * them through SecureDataHandler and sends statistics tags.
 */
package com.melvarex.controllers;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.StoreSubscriptionView;

/**
 * StoreSubscriptionViewController gathers data from the GenericMagDataHolder in order to fill the corresponding subscription view.
 */
public class StoreSubscriptionViewController {

    /****************** ATTRIBUTES *******************/

    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Taken from the shared data holder in the constructor, so purchase results come back only
     * through the callback registered there.
     */
    private BillingManager billingManager;
    private SecureDataHandler secureDataHandler;

    /**
     * Receives both the click callback and the rows built from subscriptionsList.
     */
    private StoreSubscriptionView storeSubscriptionView;

    /****************** INTERFACE IMPLEMENTATIONS *******************/

    /**
     * StoreSubscriptionViewCallback for subscription interactions from view
     */
    private StoreSubscriptionView.StoreSubscriptionViewCallback storeSubscriptionViewCallback = new StoreSubscriptionView.StoreSubscriptionViewCallback() {
        @Override
        public void onSubscribeButtonClicked(int productItemPosition) {
            // The row position is used directly as an index into subscriptionsList. This is valid
            // only because fillViewAdapterWithData added exactly one row per entry in list order;
            // a position outside the list throws IndexOutOfBoundsException.
            StoreSubscription storeSubscription = genericMagDataHolder.subscriptionsList.get(productItemPosition);
            // This only starts the purchase, so the tag below marks a purchase attempt; success or
            // failure arrives later through billingManagerPurchaseCallback.
            billingManager.purchaseItem(storeSubscription.productId, BillingManager.PurchaseItemType.SUBSCRIPTION);

            //Send statistics tag for Flurry and XiTi
            StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_STORE_PURCHASE")
                    .withXitiType(StatisticConstants.XitiType.action), StatisticConstants.StatisticType.FLURRY,
                    StatisticConstants.StatisticType.XITI);
        }
    };

    /**
     * BillingManagerPurchaseCallback to be notified of the purchase status.
     */
    private BillingManager.BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManager.BillingManagerPurchaseCallback() {
        @Override
        public void onConsumptionStarted() {
            // Nothing
        }

        @Override
        public void onSubscribedForAPeriod(String productId, String orderId, String startDate, String endDate) {
            // The loop does not stop at the first match, so if two entries share a productId, each
            // one is updated, persisted and tagged.
            for (StoreSubscription storeSubscription : genericMagDataHolder.subscriptionsList) {
                // TextUtils.equals is null-safe and treats two null ids as equal.
                if (TextUtils.equals(storeSubscription.productId, productId)) {
                    // storeSubscription is purchased
                    storeSubscription.startDate = startDate;
                    storeSubscription.endDate = endDate;
                    // The dates are assigned before the subscription is persisted, so the stored
                    // copy carries the period returned by the billing manager.
                    secureDataHandler.addStoreSubscription(storeSubscription);

                    // periodicity must be non-null here, or toString throws; the same string is
                    // passed to both the Flurry/XiTi tag and the Google Analytics tag.
                    String subscriptionType = storeSubscription.periodicity.toString();
                    
                    //Send statistics tag for Flurry and XiTi
                    StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_STORE_PURCHASE_SUCESS")
                            .withXitiType(StatisticConstants.XitiType.navigation)
                            .withSubscriptionType(subscriptionType), StatisticConstants.StatisticType.FLURRY,
                            StatisticConstants.StatisticType.XITI);
                    
                    //Send statistics tag for Google Analytics
                    genericMagDataHolder.getGoogleAnalyticsManager().sendBuyItemTag(productId, subscriptionType, null, orderId,
                            secureDataHandler.getPriceForProductId(productId));
                }
            }
        }

        @Override
        public void onSingleItemPurchaseSucceded(String orderId) {
            // Nothing
        }

        // A failure is only reported to statistics; neither the view nor subscriptionsList is
        // changed.
        @Override
        public void onPurchaseFailedWithMessage() {
            //Send statistics tag for Flurry and XiTi
            StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_STORE_PURCHASE_FAILURE")
                    .withXitiType(StatisticConstants.XitiType.navigation), StatisticConstants.StatisticType.FLURRY,
                    StatisticConstants.StatisticType.XITI);
        }
    };

    /****************** ENCAPSULATION *******************/

    public StoreSubscriptionViewController(StoreSubscriptionView subscriptionView) {
        super();
        this.storeSubscriptionView = subscriptionView;
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.billingManager = genericMagDataHolder.getBillingManager();
        // Registered before the view callback, so the purchase callback is already in place when
        // the first click can start a purchase.
        this.billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.storeSubscriptionView.setStoreSubscriptionViewCallback(storeSubscriptionViewCallback);
    }


    /**
     * Builds the list rows in the same order as subscriptionsList, which is what lets
     * onSubscribeButtonClicked use a row position as a list index.
     */
    void fillViewAdapterWithData() {
        String subscriptionTitle;

        for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
            // Reset for every entry, so a periodicity other than MONTHLY or YEARLY yields an empty
            // title instead of the previous entry's title.
            subscriptionTitle = "";

            if (subscription.periodicity == StoreSubscription.Periodicity.MONTHLY) {
                subscriptionTitle = storeSubscriptionView.getContext().getString(R.string.subscription_one_month);
            } else if (subscription.periodicity == StoreSubscription.Periodicity.YEARLY) {
                subscriptionTitle = storeSubscriptionView.getContext().getString(R.string.subscription_one_year);
            }

            // The flag is the negation of ownership: an owned product gives false, and that value
            // is passed as the third argument when the row is added.
            boolean isSubscriptionNotOwned = !SecureDataHandler.getSecureDataHandler().isManagedItemOwned(subscription.productId);

            storeSubscriptionView.addSubscriptionModelAdapterToList(subscriptionTitle, SecureDataHandler.getSecureDataHandler().getPriceForProductId(subscription.productId),
                    isSubscriptionNotOwned);
        }

        // Runs once after the loop, even when subscriptionsList is empty and no rows were added.
        storeSubscriptionView.fillListViewWithSubscriptionViewAdapters();
    }
}
