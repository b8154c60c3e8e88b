// Stand-in for the Play Store's in-app billing service (bound with action
// com.android.vending.billing.InAppBillingService.BIND). It answers unpaid: nothing is owned, prices are
// made from the SKU, and a purchase flow never completes. Only a test's call to markBought owns an item.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends Service {
    /** sku -> {type, purchase JSON, signature, token} */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static int orders;

    /** Test only: the item is bought. Returns the result data the Play Store hands back to the buying activity. */
    public static Intent markBought(String type, String sku, PrivateKey signer) throws JSONException, GeneralSecurityException {
        synchronized (owned) {
            int n = ++orders;
            String token = "standin-token-" + n;
            String json = new JSONObject().put("orderId", "standin-order-" + n).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", "").put("purchaseToken", token).toString();
            String signature = "";
            if (signer != null) {
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(signer);
                s.update(json.getBytes());
                signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
            }
            owned.put(sku, new String[] {type, json, signature, token});
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        }
    }

    /** Test only: nothing owned again. */
    public static void reset() {
        synchronized (owned) {
            owned.clear();
        }
    }

    private static String price(String sku) {
        // The price is made from the SKU's hash code, not read from the store.
        return (Math.abs(sku.hashCode()) % 9 + 1) + ",99 €";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
            }

            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                try {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("price", price(sku))
                                .put("title", sku).put("description", "").toString());
                    }
                } catch (JSONException e) {
                    return response(6);
                }
                Bundle bundle = response(0);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                synchronized (owned) {
                    if (owned.containsKey(sku)) return response(7);
                }
                Bundle bundle = response(0);
                // The buy intent is a broadcast to the app's own package, not the Play Store
                // purchase screen.
                Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage(getPackageName()).putExtra("sku", sku);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(BillingServiceStandIn.this, 0, purchase, 0));
                return bundle;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // The continuation token is ignored: every owned item of the type comes in one
                // bundle, with no INAPP_CONTINUATION_TOKEN.
                ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
                synchronized (owned) {
                    for (Map.Entry<String, String[]> e : owned.entrySet()) {
                        if (!e.getValue()[0].equals(type)) continue;
                        skus.add(e.getKey());
                        data.add(e.getValue()[1]);
                        signatures.add(e.getValue()[2]);
                    }
                }
                Bundle bundle = response(0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (owned) {
                    for (Map.Entry<String, String[]> e : owned.entrySet()) {
                        if (e.getValue()[3].equals(purchaseToken)) {
                            owned.remove(e.getKey());
                            return 0;
                        }
                    }
                }
                return 8;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
