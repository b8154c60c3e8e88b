/*
 * Wraps an in-app billing helper so that one object starts setup, looks up prices, launches
 * purchases and reports results through two callback interfaces. A purchase starts in
 * purchaseItem, comes back through the Activity result into handleActivityResult, and lands in
 * mPurchaseFinishedListener. That listener logs the purchase to a web service and then either
 * consumes it (reporting from mConsumeFinishedListener) or reports at once; subscriptions report
 * only when the server replies with dates. The helper field is the shared state: it is created in
 * the constructor and cleared by destroyBillingManager, after which the listeners ignore late
 * results.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    static final String TAG = "Android Billing";

    /**
     * Used as the request code for both launchPurchaseFlow calls, so the matching Activity result
     * must be passed back through handleActivityResult.
     */
    static final int RC_REQUEST = 10001; // arbitrary code for purchasing

    /**
     * Built in the constructor and set to null only by destroyBillingManager; the listeners and
     * handleActivityResult test for null so results that arrive after teardown are dropped.
     */
    private IabHelper mHelper;

    private Context context;

    /**
     * Callbacks are held weakly, so this manager does not keep them alive; once collected, get()
     * returns null and every notification site skips the call.
     */
    private WeakReference<BillingManagerPurchaseCallback> billingManagerPurchaseCallbackWeakReference;
    private WeakReference<BillingManagerRequestPricesCallback> billingManagerRequestPricesCallbackWeakReference;

    /**
     * The purchase, consume and subscription listeners call get() on this reference without
     * checking the reference itself, so it has to be set before purchaseItem is used.
     */
    public void setBillingManagerCallback(BillingManagerPurchaseCallback callback) {
        billingManagerPurchaseCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Receives the outcome of startSetup; neither branch changes any state, so callers are not
     * told whether setup failed.
     */
    IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
                //Failed to setup

            } else if (mHelper == null) {
                return;
            }
        }
    };

    /**
     * Setup starts immediately and its outcome arrives through onIabSetupFinishedListener; the
     * context must be an Activity if purchaseItem will be called, because it is cast there.
     */
    public BillingManager(final Context context) {
        this.context = context;

        mHelper = new IabHelper(context, AppParameters.BASE_64_ENCODED_PUBLIC_KEY);

        mHelper.startSetup(onIabSetupFinishedListener);
    }

    /**
     * Delegates to the helper; the inventory result goes straight to the caller's listener, not
     * through this class.
     */
    public void getAllPurchasesFromInventory(final IabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * Shared across all price requests and never cleared, so each callback receives the same map
     * holding prices from every earlier request, with a later price for the same id overwriting
     * the older one.
     */
    Map<String, String> pricesMap = new HashMap<>();


    /**
     * Consumes productIds: the background task empties the caller's list. Prices are fetched in
     * batches of 19; for 45 ids the loop sends 19, 19, then 7. The callback is reached only after
     * every batch has run, even if some failed.
     */
    public void requestPricesFromGooglePlayByProductIds(final ArrayList<String> productIds, final String productIdType, BillingManagerRequestPricesCallback callback) {

        final AsyncTask<Void, Void, Void> getPricesAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Terminates because removeAll takes out at least the batch's own elements on each
                // pass; it also removes later duplicates of any id in the batch, so each id is
                // queried once.
                while (productIds.size() > 0) {

                    // Use a copy of the original productIds List. For each 19 elements, request prices
                    ArrayList<String> skuSubList = new ArrayList<>(productIds.subList(0, Math.min(19, productIds.size())));

                    // Remove the excerpt in the original productsIds List
                    productIds.removeAll(skuSubList);

                    // Compile up to 19 requests in one Bundle
                    Bundle querySkus = new Bundle();
                    // Copying into skuSubList detaches the batch from the subList view, which
                    // would no longer be valid once removeAll modifies productIds.
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuSubList);
                    try {
                        // A blocking remote call into the billing service, which is why this runs
                        // in doInBackground; the first argument is the billing API version and
                        // productIdType picks in-app or subscription items.
                        Bundle skuDetails = mHelper.mService.getSkuDetails(3, context.getPackageName(), productIdType, querySkus);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        // Zero is the success code, the same rule IabResult.isSuccess uses; a
                        // batch with any other code adds nothing and its ids are not retried,
                        // since they were already removed.
                        if (response == 0) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            // A JSONException on one entry abandons the rest of that batch, but
                            // prices already put stay, and the loop goes on with the next batch.
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");

                                // Add to Prices HashMap
                                pricesMap.put(sku, price);
                            }

                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (callback != null) {
                    billingManagerRequestPricesCallbackWeakReference = new WeakReference<>(callback);
                    if (billingManagerRequestPricesCallbackWeakReference.get() != null) {
                        billingManagerRequestPricesCallbackWeakReference.get().onPricesQueryFinished(pricesMap);
                    }
                }
            }
        };
        // The serial executor makes overlapping price requests run one after another, so they do
        // not write to pricesMap at the same time.
        getPricesAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    public interface BillingManagerRequestPricesCallback {
        public void onPricesQueryFinished(Map<String, String> productPricesMap);
    }

    /**
     * Uses currentItemType, set by the latest purchaseItem call, to choose between consuming and
     * reporting; a verified purchase is always logged to the server first.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (mHelper == null) return;

            if (result.isSuccess()) {

                if (verifyDeveloperPayload(purchase)) {

                    if (TextUtils.equals(purchase.mItemType, "inapp")) {
                        logPurchaseToSerever(purchase);
                    } else if (TextUtils.equals(purchase.mItemType, "subs")) {
                        logSubscriptionToServerAndGetDates(purchase);
                    }

                    // Consumables report success later from mConsumeFinishedListener; a managed
                    // in-app item reports its order id here; a subscription reports nothing here
                    // and waits for the server reply in logSubscriptionToServerAndGetDates.
                    if (currentItemType == PurchaseItemType.CONSUMABLE) {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        if (billingManagerPurchaseCallbackWeakReference.get() != null) {
                            billingManagerPurchaseCallbackWeakReference.get().onConsumptionStarted();
                        }
                    } else if (TextUtils.equals(purchase.mItemType, "inapp")) {
                        if (billingManagerPurchaseCallbackWeakReference.get() != null) {
                            billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded(purchase.getOrderId());
                        }
                    }
                }
            } else if (result.isFailure()) {

                // A failure with response 7 on an in-app item is reported as a success with a null
                // order id; response 6 reports a failure; any other failure code produces no
                // callback at all.
                if (result.getResponse() == 7) {
                    if (TextUtils.equals(purchase.mItemType, "inapp")) {
                        if (billingManagerPurchaseCallbackWeakReference.get() != null) {
                            billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded(null);
                        }
                    }
                } else if (result.getResponse() == 6) {
                    if (billingManagerPurchaseCallbackWeakReference.get() != null) {
                        billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailedWithMessage();
                    }
                }
            }
        }
    };

    /**
     * Ends the consumable path begun in mPurchaseFinishedListener: success passes the order id on,
     * and any failed consume is reported as a purchase failure.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {


        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mHelper == null) return;

            if (result.isSuccess()) {
                if (billingManagerPurchaseCallbackWeakReference.get() != null) {
                    billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded(purchase.getOrderId());
                }
            } else {
                if (billingManagerPurchaseCallbackWeakReference.get() != null) {
                    billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailedWithMessage();
                }
            }

        }
    };


    /**
     * currentItemType is stored before launching so the finish listener can read it; only one
     * value is kept, so overlapping purchases share it. Any exception, including a failed Activity
     * cast, is printed and swallowed, and no callback fires.
     */
    public void purchaseItem(final String itemSku, final PurchaseItemType itemType) {

        try {
            String payload = "";
            currentItemType = itemType;
            if (itemType == PurchaseItemType.SUBSCRIPTION) {
                mHelper.launchPurchaseFlow((Activity) context, itemSku, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
            } else {
                mHelper.launchPurchaseFlow((Activity) context, itemSku, "inapp", RC_REQUEST, mPurchaseFinishedListener, payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        // The developer payload is not checked; every purchase is accepted
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Written only by purchaseItem and read only by mPurchaseFinishedListener.
     */
    private PurchaseItemType currentItemType;

    public enum PurchaseItemType {
        CONSUMABLE, MANAGED, SUBSCRIPTION
    }

    /**
     * Returns the helper's answer, or false once destroyBillingManager has cleared mHelper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) {
            return false;
        } else {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Sends item type 1 for a one-time product; no response callback is set, so the server's reply
     * and any error are ignored.
     */
    private void logPurchaseToSerever(final Purchase purchase) {

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair(GenericConst.ORDER_ID, purchase.getOrderId()));
        parameters.add(new BasicNameValuePair(GenericConst.PURCHASE_TOKEN, purchase.getToken()));
        parameters.add(new BasicNameValuePair(GenericConst.PRODUCT_ID, purchase.getSku()));
        parameters.add(new BasicNameValuePair(GenericConst.ITEM_TYPE, String.format("%d", 1)));

        final WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.GOOGLE_BILLING_URL)
                .withParameters(parameters).build();

        webserviceProxy.callWebservice();

    }


    // the proxy holds its callback weakly: keep it until the dates come back
    private WebserviceProxy.WebserviceProxyCallback subscriptionDatesCallback;

    /**
     * Sends item type 2 and reports only through the proxy's callback: status 0 yields
     * onSubscribedForAPeriod with the server's start and end date strings, any other status yields
     * nothing, and a web service error reports a failure. Storing the callback in
     * subscriptionDatesCallback keeps it reachable, and each call replaces the previous one.
     */
    public void logSubscriptionToServerAndGetDates(final Purchase purchase) {

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair(GenericConst.ORDER_ID, purchase.getOrderId()));
        parameters.add(new BasicNameValuePair(GenericConst.PURCHASE_TOKEN, purchase.getToken()));
        parameters.add(new BasicNameValuePair(GenericConst.PRODUCT_ID, purchase.getSku()));
        parameters.add(new BasicNameValuePair(GenericConst.ITEM_TYPE, String.format("%d", 2)));

        final WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.GOOGLE_BILLING_URL)
                .withParameters(parameters)
                .responseCallback(subscriptionDatesCallback = new WebserviceProxy.WebserviceProxyCallback() {

                    @Override
                    public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
                        try {
                            // A missing status, startDate or endDate throws JSONException, which
                            // is caught, so no callback fires.
                            if (responseJsonObject.getInt("status") == 0) {
                                if(billingManagerPurchaseCallbackWeakReference.get() != null)
                                    billingManagerPurchaseCallbackWeakReference.get().onSubscribedForAPeriod(purchase.mSku, purchase.getOrderId(), responseJsonObject.getString("startDate"), responseJsonObject.getString("endDate"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(JSONObject errorJsonObject, int taskCode, int statusCode) {
                        if (billingManagerPurchaseCallbackWeakReference.get() != null) {
                            billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailedWithMessage();
                        }
                    }
                }).build();


        webserviceProxy.callWebservice();

    }


    public interface BillingManagerPurchaseCallback {

        /**
         * Indicates that the purchase "SKU" is a subscription, the result of the webservice return
         */
        public void onSubscribedForAPeriod(final String productId, final String orderId, final String startDate, final String endDate);

        /**
         * Fired right after consumeAsync is called, before the consumption outcome is known.
         */
        public void onConsumptionStarted();

        /**
         * Indicates that the purchase "SKU" is a managed product. Calls are asynchronous and need a
         * listener to receive callback
         */
        public void onSingleItemPurchaseSucceded(final String orderId);

        /**
         * Fired for purchase response 6, for a failed consume, and for a subscription web service
         * error.
         */
        public void onPurchaseFailedWithMessage();
    }

    /**
     * Release thread bound resources
     */
    public void destroyBillingManager() {
        // The null check makes repeated calls harmless; after disposal the purchase and consume
        // listeners return early.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
