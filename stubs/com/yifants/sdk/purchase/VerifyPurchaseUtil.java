// Stand-in for the billing service's order check: an order that the store stand-in made verifies as purchased.
package com.yifants.sdk.purchase;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

public class VerifyPurchaseUtil {
    private static VerifyPurchaseUtil sInstance;
    private OnVerifyPurchaseListener listener;

    public static VerifyPurchaseUtil getInstance() {
        if (sInstance == null) {
            sInstance = new VerifyPurchaseUtil();
        }
        return sInstance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int seconds) {
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Activity activity) {
        return this;
    }

    public void verifyPurchase(int responseCode, Purchase purchase) {
        GooglePurchase order = new GooglePurchase(purchase);
        if (GoogleBillingUtil.getInstance().madeOrder(purchase.getOrderId())) {
            GoogleBillingUtil.post(() -> listener.onVerifyFinish(order));
        } else {
            GoogleBillingUtil.post(() -> listener.onVerifyError(responseCode, order));
        }
    }

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int resultCode, GooglePurchase purchase);
    }
}
