/*
 * Wraps the in-app billing v3 service: startSetup binds to it, and once onServiceConnected stores
 * the binder in mService every other call goes through that binder. launchPurchaseFlow records the
 * request code, a pending Purchase and the listener, then starts the buy intent.
 * handleActivityResult later matches the activity result against that recorded state, checks the
 * signature with Security and reports a parsed Purchase. queryInventoryAsync and consumeAsync run
 * their service calls on a new thread and post their results to the main looper through mHandler,
 * and dispose unbinds and clears the connection state.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing v3 helper: binds to the billing service, launches purchase flows, reads owned
 * purchases and consumes them. Purchases whose signature does not verify with the app's public key
 * are not accepted.
 */
public class IabHelper {
    static final int API_VERSION = 3;
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes from -1001 downward come from the helper, not from the service; getResponseDesc finds
     * their text at index -1000 - code in HELPER_DESC.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Indexed directly by a non-negative service response code, so the order of the entries must
     * match the code values.
     */
    private static final String[] RESPONSE_DESC = {"OK", "User Canceled", "Unknown", "Billing Unavailable",
            "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
    /**
     * Indexed by -1000 - code for helper codes, so entry 0 is reached only for code -1000.
     */
    private static final String[] HELPER_DESC = {"OK", "Remote exception during initialization", "Bad response received",
            "Purchase signature verification failed", "Send intent failed", "User cancelled", "Unknown purchase response",
            "Missing token", "Unknown error", "Subscriptions not available", "Invalid consumption attempt"};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so listener callbacks posted from the worker threads in
     * queryInventoryAsync and consumeAsync run on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // the purchase flow under way
    int mRequestCode;
    /**
     * Holds only the item type and SKU until handleActivityResult replaces it with the Purchase
     * parsed from the returned data.
     */
    Purchase mPurchasing;
    /**
     * Non-null only while a purchase flow waits for its result; handleActivityResult uses it to
     * ignore unrelated results and clears it, so each flow's result is delivered at most once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of the one passed in, so the helper does not
        // hold on to an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Helper codes are looked up at index -1000 - code, so -1003 gives index 3 and "-1003:Purchase
     * signature verification failed". Service codes index RESPONSE_DESC directly, so 7 gives
     * "7:Item Already Owned". A code outside both tables, such as -999 or 9, gets a generic
     * unknown text.
     */
    public static String getResponseDesc(int code) {
        if (code <= -1000) {
            int index = -1000 - code;
            return code + ":" + (index < HELPER_DESC.length ? HELPER_DESC[index] : "Unknown IAB Helper Error");
        }
        return code + ":" + (code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : "Unknown");
    }

    /**
     * Setup finishes asynchronously: the listener is called from onServiceConnected with the
     * isBillingSupported result, or at once when no billing service resolves or binding fails.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With the binder cleared, service() throws, so later calls report
                // IABHELPER_REMOTE_EXCEPTION until the service reconnects.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as billing unavailable, so a null binder is reported as that code rather
                // than as success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (listener != null)
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not available."));
            }
        };
        // Only the first resolved service is used, and bindService targets the explicit component
        // built from it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()) {
            ServiceInfo info = services.get(0).serviceInfo;
            serviceIntent.setComponent(new ComponentName(info.packageName, info.name));
            if (mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                // The connection is kept only when binding succeeded, so dispose unbinds only a
                // connection that was actually bound.
                mServiceConn = connection;
                return;
            }
        }
        if (listener != null)
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener cleared, a later handleActivityResult returns false for a flow that
        // was still pending.
        mPurchaseListener = null;
    }

    /**
     * Every service call goes through here, which turns a missing connection into a
     * RemoteException that each caller already maps to IABHELPER_REMOTE_EXCEPTION.
     */
    private IInAppBillingService service() throws RemoteException {
        if (mService == null)
            throw new RemoteException("Billing service not connected.");
        return mService;
    }

    /**
     * A missing bundle or missing key counts as OK, a Number is taken as the code, and a value of
     * any other type gives IABHELPER_BAD_RESPONSE.
     */
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        return o instanceof Number ? ((Number) o).intValue() : o == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Built before the service call, so every failure path can still report which SKU was
        // attempted.
        Purchase pending = Purchase.pending(itemType, sku);
        IabResult result;
        try {
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The state is stored before the intent starts because the result arrives later
                // through handleActivityResult, which reads these fields.
                mRequestCode = requestCode;
                mPurchasing = pending;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (SendIntentException e) {
            // Cleared so that handleActivityResult does not also report this flow after the
            // failure is reported below.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Reached on a non-OK response or an exception; the listener gets the pending Purchase,
        // which has no token or order id.
        if (listener != null)
            listener.onIabPurchaseFinished(result, pending);
    }

    /**
     * Meant to be fed the activity's onActivityResult arguments; it returns true only when the
     * result belongs to the flow started by launchPurchaseFlow, which it then finishes and
     * forgets.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        Purchase purchase = mPurchasing;
        IabResult result;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE extra counts as OK through getResponseCode.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (!Security.verifyPurchase(mSignatureBase64, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.mSku);
            } else {
                try {
                    // The item type comes from the pending purchase, because the returned JSON is
                    // not read for it.
                    purchase = new Purchase(purchase.mItemType, purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * In-app items are queried first and subscriptions only if that succeeds; both fill the same
     * Inventory, which the listener receives even on failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (result.isSuccess())
                    result = queryPurchases(inv, ITEM_TYPE_SUBS);
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Makes blocking service calls on the caller's thread, which is why queryInventoryAsync calls
     * it from a worker thread. It reads pages until no continuation token comes back.
     */
    IabResult queryPurchases(Inventory inv, String itemType) {
        String continueToken = null;
        boolean verificationFailed = false;
        try {
            do {
                Bundle ownedItems = service().getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
                int response = getResponseCode(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> data = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are matched by index.
                for (int i = 0; i < data.size(); i++) {
                    if (Security.verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                        Purchase purchase = new Purchase(itemType, data.get(i));
                        // Keyed by SKU, so a later purchase of the same SKU replaces an earlier
                        // one.
                        inv.mPurchaseMap.put(purchase.getSku(), purchase);
                    } else {
                        // A bad signature skips only that purchase: the loop goes on, and the flag
                        // turns the final result into IABHELPER_VERIFICATION_FAILED while the
                        // verified purchases stay in the inventory.
                        verificationFailed = true;
                    }
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return verificationFailed ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Only in-app items can be consumed; any other type is rejected without a
                    // service call.
                    if (!ITEM_TYPE_INAPP.equals(purchase.mItemType)) {
                        result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.mItemType + "' can't be consumed.");
                    } else {
                        int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                // The purchase passed in comes back unchanged with the result, on the main thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }
}
