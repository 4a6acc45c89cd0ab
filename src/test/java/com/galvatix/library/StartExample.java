/*
 * Shows how a host starts the game activity and then calls billing setup and a catalogue query, as
 * Unity's scripts do. Setting ShadowLog.stream prints every log line to standard output so a
 * person can watch the run; nothing is asserted. The main looper is idled after each call so
 * posted results are delivered.
 */
package com.galvatix.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The host's part: starts the game activity, then calls the plug-in as Unity's scripts do. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AppBillingManager billing = AppBillingManager.Instance();
        billing.setBillingHandler("IAPManager");
        billing.unitySetupBilling("[{\"sku\":\"coins_100\",\"type\":1},{\"sku\":\"no_ads\",\"type\":0}]");
        shadowOf(Looper.getMainLooper()).idle();
        billing.queryPurchase();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
