/*
 * Drives the billing manager as Unity's scripts call it and checks each message Unity receives.
 * Before every test the billing and store singletons are forgotten and the activity is started
 * again. The store object's catalogue (putDetails) and the result of its next purchase
 * (setNextPurchasePaid) decide each outcome. Messages reach the main looper, so every check first
 * runs what was posted and then reads what was logged under the Unity tag.
 */
package com.galvatix.library;

import static com.galvatix.library.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GoogleDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity's billing calls after the activity has started, read from what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class AppBillingManagerTest {
    /**
     * Two SKUs: the tests treat coins_100 as consumed after a purchase, and no_ads as owned for
     * good.
     */
    private static final String SKUS = "[{\"sku\":\"coins_100\",\"type\":1},{\"sku\":\"no_ads\",\"type\":0}]";
    private UnityPlayerActivity activity;
    private AppBillingManager billing;
    private GoogleBillingUtil store;

    @Before
    public void start() throws Exception {
        TestSupport.clear(AppBillingManager.class, "_Instance");
        TestSupport.clear(GoogleBillingUtil.class, "sInstance");
        activity = TestSupport.start();
        billing = AppBillingManager.Instance();
        // This name begins every expected message, so it must match what message() builds.
        billing.setBillingHandler("IAPManager");
        store = GoogleBillingUtil.getInstance();
    }

    private void setup() {
        billing.unitySetupBilling(SKUS);
        idle();
    }

    /**
     * Builds the exact line Unity receives: the handler name, the method name, then a JSON object
     * with msg and freeRestore.
     */
    private static String message(String method, String msg, String freeRestore) {
        return "IAPManager " + method + " {\"type\":\"message\",\"msg\":\"" + msg + "\",\"freeRestore\":\"" + freeRestore + "\"}";
    }

    /**
     * Posted work runs before the log is read. Reading the log also clears it, so each check sees
     * only what came after the previous one.
     */
    private List<String> unity() {
        idle();
        return TestSupport.logs("Unity");
    }

    @Test
    public void setupConnectsAndQueriesTheCatalogue() {
        billing.unitySetupBilling(SKUS);
        // The query runs right after setup with nothing in the catalogue and gets an empty msg.
        billing.queryPurchase();
        assertEquals(Arrays.asList(message("_OnIapQueryResult", "", "")), unity());

        billing.queryPurchase();
        assertEquals(Arrays.asList(message("_OnIapQueryResult", "", "")), unity());

        // Once the store knows the SKU, the query reply lists its details. The micros arrive as
        // the string "990000", and this reply has no freeRestore field.
        store.putDetails(new GoogleDetails("coins_100", "$0.99", "USD", 990000));
        billing.queryPurchase();
        assertEquals(Arrays.asList("IAPManager _OnIapQueryResult {\"type\":\"message\",\"msg\":[{\"productId\":\"coins_100\","
                + "\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"price_amount_micros\":\"990000\"}]}"), unity());
    }

    @Test
    public void anUnpaidPurchaseFails() {
        store.putDetails(new GoogleDetails("coins_100", "$0.99", "USD", 990000));
        setup();
        billing.purchaseInApp("coins_100");
        // A purchase that the store does not mark as paid fails with msg "100".
        assertEquals(Arrays.asList(message("_OnIapPurchaseFail", "100", "")), unity());
    }

    @Test
    public void aPaidConsumableIsConsumedRecordedAnsweredVerifiedAndFinished() {
        store.putDetails(new GoogleDetails("coins_100", "$0.99", "USD", 990000));
        setup();
        store.setNextPurchasePaid(true);
        billing.purchaseInApp("coins_100");
        // A paid consumable gives two messages: success with order and SKU, then verify with
        // "|inapp" added.
        assertEquals(Arrays.asList(message("_OnIapPurchaseSuccess", "GPA.0001|coins_100", ""),
                message("_OnVerifySuccess", "GPA.0001|coins_100|inapp", "")), unity());
        // The order stays in the activity's preferences as unfinished until Unity reports it
        // finished.
        assertEquals(Collections.singleton("GPA.0001|coins_100"),
                activity.getPreferences(Context.MODE_PRIVATE).getStringSet("KEY_UNFINISHED_IAP", null));

        // A second purchase is verified alone.
        store.setNextPurchasePaid(true);
        billing.purchaseInApp("coins_100");
        assertEquals(Arrays.asList(message("_OnIapPurchaseSuccess", "GPA.0002|coins_100", ""),
                message("_OnVerifySuccess", "GPA.0002|coins_100|inapp", "")), unity());

        // Finishing works once. The second call finds nothing and returns false, and the store is
        // told only once.
        assertTrue(billing.notifySkuFinished("GPA.0001|coins_100"));
        assertFalse(billing.notifySkuFinished("GPA.0001|coins_100"));
        assertEquals(Arrays.asList("updateStatus GPA.0001|coins_100 1"), TestSupport.logs("GoogleBillingUtil"));
    }

    @Test
    public void aManagedSkuIsVerifiedKeptAndRestoredWhenBoughtAgain() {
        store.putDetails(new GoogleDetails("no_ads", "$2.99", "USD", 2990000));
        setup();
        store.setNextPurchasePaid(true);
        billing.purchaseInApp("no_ads");
        assertEquals(Arrays.asList(message("_OnIapPurchaseSuccess", "GPA.0001|no_ads", ""),
                message("_OnVerifySuccess", "GPA.0001|no_ads|inapp", "")), unity());

        billing.purchaseInApp("no_ads");
        // Buying an owned SKU again gives back the same order, GPA.0001, marked freeRestore "yes",
        // with no new verify message.
        assertEquals(Arrays.asList(message("_OnIapPurchaseSuccess", "GPA.0001|no_ads", "yes")), unity());
    }

    @Test
    public void restoreSendsOwnedThenUnfinishedThenNothing() {
        billing.restorePurchase();
        // Before setup, a restore fails with -1; after setup, with nothing bought, it fails with
        // 0.
        assertEquals(Arrays.asList(message("_OnIapPurchaseFail", "-1", "")), unity());

        store.putDetails(new GoogleDetails("coins_100", "$0.99", "USD", 990000));
        store.putDetails(new GoogleDetails("no_ads", "$2.99", "USD", 2990000));
        setup();
        billing.restorePurchase();
        assertEquals(Arrays.asList(message("_OnIapPurchaseFail", "0", "")), unity());

        store.setNextPurchasePaid(true);
        billing.purchaseInApp("coins_100");
        unity();
        billing.restorePurchase();
        // The unfinished consumable from the earlier purchase is restored with freeRestore "yes".
        assertEquals(Arrays.asList(message("_OnIapPurchaseSuccess", "GPA.0001|coins_100", "yes")), unity());

        store.setNextPurchasePaid(true);
        billing.purchaseInApp("no_ads");
        unity();
        billing.restorePurchase();
        // When an owned SKU exists, a restore sends that one alone, even though the coins_100
        // order is still unfinished.
        assertEquals(Arrays.asList(message("_OnIapPurchaseSuccess", "GPA.0002|no_ads", "yes")), unity());
    }
}
