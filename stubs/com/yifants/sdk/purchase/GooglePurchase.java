// Stand-in for the billing service's view of an order: an in-app purchase, state 0 (purchased).
package com.yifants.sdk.purchase;

import com.android.billingclient.api.Purchase;

public class GooglePurchase {
    private final Purchase purchase;

    GooglePurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getProductId() {
        return purchase.getSkus().get(0);
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public String getPurchaseType() {
        return "inapp";
    }

    public int getPurchaseState() {
        return 0;
    }
}
