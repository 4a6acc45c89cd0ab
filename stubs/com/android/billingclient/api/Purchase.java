// Stand-in for Google Play Billing's Purchase: an order that the billing stand-in made.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final ArrayList<String> skus;

    /**
     * The library's Purchase is built from JSON and a signature instead.
     */
    public Purchase(String orderId, String purchaseToken, String sku) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = new ArrayList<>(Collections.singletonList(sku));
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
