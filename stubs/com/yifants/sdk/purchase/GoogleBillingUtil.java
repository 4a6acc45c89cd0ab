// Stand-in for the billing service (Google Play Billing behind the vendor's wrapper): a store kept in this
// process. Its catalogue holds only what a test's own call puts there, and a purchase is unpaid unless a test's
// own call set the next one paid. Every answer is posted to the main looper, never given inside the call.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GoogleBillingUtil {
    private static final String TAG = "GoogleBillingUtil";
    private static GoogleBillingUtil sInstance;

    private final Map<String, GoogleDetails> catalogue = new LinkedHashMap<>();
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private final Set<String> orders = new HashSet<>();
    private boolean nextPurchasePaid;
    private boolean connected;
    private boolean autoConsume;
    private boolean debug;
    private String[] inAppSkus = new String[0];
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnQueryUnConsumeOrderListener unConsumeListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;
    private OnQueryPurchasesAsyncListener purchasesListener;

    public static GoogleBillingUtil getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleBillingUtil();
        }
        return sInstance;
    }

    /** A test's own call: puts a product in the store's catalogue. */
    public void putDetails(GoogleDetails details) {
        catalogue.put(details.getProductId(), details);
    }

    /** A test's own call: the next purchase is paid. */
    public void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    boolean madeOrder(String orderId) {
        return orders.contains(orderId);
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsume) {
        this.autoConsume = autoConsume;
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] skus) {
        inAppSkus = skus;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        unConsumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        consumeListener = listener;
        return this;
    }

    /** The store keeps no purchase history, so this listener is never answered. */
    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        purchasesListener = listener;
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        a();
        post(() -> {
            List<GooglePurchase> unconsumed = new ArrayList<>();
            for (Purchase purchase : owned.values()) {
                unconsumed.add(new GooglePurchase(purchase));
            }
            unConsumeListener.onQueryUnConsumeSuccess(BillingResponseCode.OK, unconsumed);
        });
        return this;
    }

    public void setDebugAble(boolean debug) {
        this.debug = debug;
    }

    public boolean isReady() {
        return connected;
    }

    /** Connects to the store. */
    public void a() {
        connected = true;
        if (debug) {
            Log.d(TAG, "connected");
        }
        post(() -> setupListener.onSetupSuccess());
    }

    /**
     * Completes without any purchase screen; Play's launchBillingFlow shows one for the user to
     * pay or cancel.
     */
    public void purchaseInApp(Activity activity, String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSkus().contains(sku)) {
                post(() -> purchaseListener.onPurchaseFailed(BillingResponseCode.ITEM_ALREADY_OWNED));
                return;
            }
        }
        if (!catalogue.containsKey(sku)) {
            post(() -> purchaseListener.onPurchaseFailed(BillingResponseCode.ITEM_UNAVAILABLE));
            return;
        }
        if (!nextPurchasePaid) {
            post(() -> purchaseListener.onPurchaseCanceled());
            return;
        }
        nextPurchasePaid = false;
        // Order ids count up from the set's size, so GPA.0001 then GPA.0002; Play's ids are longer
        // and not sequential.
        Purchase purchase = new Purchase(String.format("GPA.%04d", orders.size() + 1), UUID.randomUUID().toString(), sku);
        orders.add(purchase.getOrderId());
        owned.put(purchase.getPurchaseToken(), purchase);
        post(() -> purchaseListener.onPurchaseCompleted(BillingResponseCode.OK, purchase));
        if (autoConsume) {
            consumeAsync(purchase.getPurchaseToken());
        }
    }

    public void queryInventoryInApp() {
        List<GoogleDetails> details = new ArrayList<>();
        for (String sku : inAppSkus) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        if (details.isEmpty()) {
            post(() -> queryListener.onQueryFail(BillingResponseCode.ITEM_UNAVAILABLE, "no product known", details));
        } else {
            post(() -> queryListener.onQuerySuccess("inapp", details));
        }
    }

    public void queryPurchasesInApp() {
        List<Purchase> purchases = new ArrayList<>(owned.values());
        post(() -> purchasesListener.onQueryPurchasesAsyncCallback("inapp", purchases));
    }

    public void consumeAsync(String purchaseToken) {
        if (owned.remove(purchaseToken) == null) {
            post(() -> consumeListener.onConsumeFail(BillingResponseCode.ITEM_NOT_OWNED, "unknown token"));
        } else {
            post(() -> consumeListener.onConsumeSuccess(purchaseToken));
        }
    }

    public void updateStatus(String sku, int status) {
        Log.i(TAG, "updateStatus " + sku + " " + status);
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupError();

        void onSetupFail(int responseCode);
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String skuType, List<GoogleDetails> list);

        void onQueryError();

        void onQueryFail(int responseCode, String skuType, List<GoogleDetails> list);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseError(String message);

        void onPurchaseFailed(int responseCode);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String message);

        void onConsumeFail(int responseCode, String message);

        void onRepeatConsume(String message);
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> purchases);

        void onQueryUnConsumeFail(int responseCode, String message);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String message, int responseCode, List<Purchase> purchases);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String message, List<Purchase> purchases);
    }
}
