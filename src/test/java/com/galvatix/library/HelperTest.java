/*
 * Checks the Helper calls that Unity makes once the activity is running: the rating flow and store
 * page, the support email, app facts from the manifest, the device id, event tracking, profile
 * updates and restart. Each result is read from the activity that was started, a toast, or the
 * logs under a tag.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Unity's calls on Helper after the activity has started. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private UnityPlayerActivity activity;
    private Helper helper;

    @Before
    public void start() {
        activity = TestSupport.start();
        helper = Helper.Instance();
    }

    /**
     * Registers an activity that resolves the intent, so lookups through the package manager find
     * an app that can handle it.
     */
    private void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "com.example.handler.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Returns and removes the next started activity, or null when none was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void reviewFlowFirstThenTheStorePage() {
        // After preInAppRatting, the first intentToMarket shows the in-app review and starts no
        // activity.
        helper.preInAppRatting();
        helper.intentToMarket();
        assertEquals(Arrays.asList("review flow launched"), TestSupport.logs("ReviewManager"));
        assertNull(started());

        // The next call opens the store's web page, because no app can handle the market link yet.
        helper.intentToMarket();
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galvatix.library", page.getDataString());

        // Once an app handles the market scheme, that link is used instead of the web page.
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galvatix.library")));
        helper.intentToMarket();
        assertEquals("market://details?id=com.galvatix.library", started().getDataString());
    }

    @Test
    public void supportEmailGoesToAMailAppOrShowsTheToast() {
        helper.sendEmail();
        // When no app can take the mailto intent, a toast appears and nothing starts.
        assertEquals("find mail app falied !", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@studio.example")));
        helper.sendEmail();
        Intent chooser = started();
        // With a mail app present, a chooser wraps the SENDTO intent. The subject joins the app
        // name and the version.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@studio.example", mail.getDataString());
        assertEquals("Galvatix(android-v1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void appInfoComesFromTheManifest() {
        assertEquals("Galvatix", helper.getAppName());
        assertEquals("1.0", helper.getVersionName());
        assertFalse(helper.isDebug());
    }

    @Test
    public void deviceIdIsMadeOnceAndKept() {
        // The first call creates the id. The second call returns the same value, so it was kept.
        String id = helper.getDeviceId();
        assertNotEquals("none", id);
        assertEquals(id, helper.getDeviceId());
    }

    @Test
    public void adjustEventsCarryTheirTokens() {
        helper.adjustTrack("t0k3n");
        // The first call logs the token it was given; adjustAdEventTrack logs its own fixed token.
        helper.adjustAdEventTrack();
        assertEquals(Arrays.asList("event t0k3n", "event YOUR_ADJUST_EVENT_TOKEN"), TestSupport.logs("Adjust"));
    }

    @Test
    public void analyticsEventsAndTheProfile() {
        helper.trackEASEvent("level_up", "{\"level\":3}");
        // A plain set overwrites. A set-once keeps the existing name and only adds country. A
        // set-add adds to the stored number, so coins 5 + 2 = 7.
        helper.trackEASUserSetEvent("{\"coins\":5,\"name\":\"ann\"}");
        helper.trackEASUserSetOnceEvent("{\"name\":\"bob\",\"country\":\"fr\"}");
        helper.trackEASUserSetAddEvent("{\"coins\":2}");
        assertEquals(Arrays.asList("event level_up {level=3}", "profile {coins=5, name=ann}",
                "profile {coins=5, country=fr, name=ann}", "profile {coins=7, country=fr, name=ann}"),
                TestSupport.logs("YFDataAgent"));
    }

    @Test
    public void restartRelaunchesTheGameAndFinishes() {
        // Restart launches the game activity anew and finishes the current one.
        helper.doRestart();
        assertEquals(UnityPlayerActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
