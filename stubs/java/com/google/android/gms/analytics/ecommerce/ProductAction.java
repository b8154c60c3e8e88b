// Stand-in for Google Play services' analytics ecommerce ProductAction (com.google.android.gms.analytics.ecommerce).
package com.google.android.gms.analytics.ecommerce;

/**
 * The real ProductAction also defines ACTION_ADD, ACTION_CHECKOUT and other actions.
 */
public class ProductAction {
    public static final String ACTION_DETAIL = "detail";
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;
    private String transactionId;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public String toString() {
        return transactionId == null ? action : action + ":" + transactionId;
    }
}
