package com.melvarex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase JSON the billing service returns.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mOrderId;
    String mToken;
    String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    private Purchase() {
    }

    /** The item being bought, when the service gave no purchase data. */
    static Purchase pending(String itemType, String sku) {
        Purchase p = new Purchase();
        p.mItemType = itemType;
        p.mSku = sku;
        return p;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
