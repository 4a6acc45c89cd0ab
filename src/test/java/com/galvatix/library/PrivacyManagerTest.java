/*
 * Checks PrivacyManager's consent status, its geo value and its DMA sharing call. Results depend
 * on the activity being started and on the default locale at the moment of the call.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;

import com.zenratra.core.plugin.BaseAgent;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity's calls on PrivacyManager after the activity has started. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {
    /**
     * The field is set when JUnit creates the test instance, so it holds the shared singleton
     * before any test runs.
     */
    private final PrivacyManager privacy = PrivacyManager.Instance();

    @Test
    public void statusFollowsTheConsentCallbacks() {
        TestSupport.start();
        assertEquals(-1, privacy.getPrivacyStatus());
        privacy.requestPrivacy();
        // Under the default locale, a consent request moves the status from -1 to 1.
        assertEquals(1, privacy.getPrivacyStatus());

        Locale.setDefault(Locale.GERMANY);
        // A fresh start resets the status to -1, and under the German locale the same request
        // gives 2.
        TestSupport.start();
        assertEquals(-1, privacy.getPrivacyStatus());
        privacy.requestPrivacy();
        assertEquals(2, privacy.getPrivacyStatus());
    }

    @Test
    public void geoIsUnknownThenByRegion() throws Exception {
        TestSupport.clear(BaseAgent.class, "sActivity");
        // With no activity recorded, geo is -1.
        assertEquals(-1, privacy.getGeo());
        TestSupport.start();
        assertEquals(0, privacy.getGeo());
        Locale.setDefault(Locale.GERMANY);
        // Geo is computed again on every call from the current locale, so changing it between
        // calls changes the result.
        assertEquals(1, privacy.getGeo());
        Locale.setDefault(Locale.UK);
        assertEquals(1, privacy.getGeo());
    }

    @Test
    public void dmaSendsTheThreeGoogleOptions() {
        TestSupport.start();
        privacy.adjustDMA(true, false, true);
        // The three flags true, false, true arrive as 1, 0, 1 under eea, ad_personalization and
        // ad_user_data.
        assertEquals(Arrays.asList("third party sharing null {google_dma={eea=1, ad_personalization=0, ad_user_data=1}}"),
                TestSupport.logs("Adjust"));
    }
}
