/*
 * Runs the A/B SDK end to end against ABTestServer, whose reply is set per test and whose
 * requests() lists the bodies it received. Each test forgets the SDK singletons, gives the device
 * a fixed Android id, and sets a first reply with update time 1700 and experiment e1. Listeners
 * write into a blocking queue, so a test can wait for the background thread. Later replies test
 * merging, unchanged update times, the test-device flag and failed replies.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.example.abtest.ABTestServer;
import com.galvatix.library.TestSupport;
import com.zenratra.sdk.cconfig.abtest.YFABTest;
import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The A/B SDK against the stand-in server, as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class YFABTestTest {
    private static final String E1 = "{\"experiment_id\":\"e1\",\"variables\":{\"coins\":20,\"theme\":\"dark\"}}";
    private static final String E2 = "{\"experiment_id\":\"e2\",\"variables\":{\"gems\":5}}";
    private static final String E3 = "{\"experiment_id\":\"e3\",\"variables\":{\"stars\":1}}";
    /**
     * Filled from listener callbacks on the background thread; poll with a timeout lets a test
     * wait for them.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private Context context;
    private ABTestServer server;

    /**
     * For example, the first reply in start() becomes
     * {"code":200,"updateTime":1700,"debug":0,"data":[E1]}.
     */
    private static String reply(String head, String experiment) {
        return "{" + head + ",\"data\":[" + experiment + "]}";
    }

    /** Forgets what the process held, as a new start does. */
    private static void forget() throws Exception {
        TestSupport.clear(YFABTest.class, "sInstance");
        TestSupport.clear(YFABTest.class, "yFemoeABTestHelper");
        // The store manager and its preferences are left alone, so cached experiments survive
        // forget, just as they survive a restart.
        TestSupport.clear(YFABTestCacheManager.class, "sInstance");
    }

    @Before
    public void start() throws Exception {
        forget();
        context = RuntimeEnvironment.getApplication();
        // A fixed Android id lets the body check expect a known distinct_id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        server = new ABTestServer(reply("\"code\":200,\"updateTime\":1700,\"debug\":0", E1));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void init() throws Exception {
        YFABTest.initABTest(context, () -> answers.add("changed"));
        // Waits up to 10 s for the first reply to notify the listener. A timeout returns null and
        // fails the check.
        assertEquals("changed", answers.poll(10, SECONDS));
    }

    /** Has the SDK ask again, and waits until the server had the request. */
    private void ask(String reply) throws Exception {
        int seen = server.requests().size();
        server.setReply(reply);
        YFABTest.req();
        // Waits up to 1000 × 10 ms = 10 s for one more request. Only the request's arrival is
        // awaited, not the handling of the reply, so checks of a change must still poll.
        for (int i = 0; i < 1000 && server.requests().size() == seen; i++) {
            Thread.sleep(10);
        }
    }

    private static <T> T value(String name, T defaultValue) {
        return YFABTest.shareInstance().getABTestValue(name, defaultValue);
    }

    @Test
    public void initPostsTheAppAndDeviceThenTellsTheListenerOnce() throws Exception {
        YFABTest.initABTest(null, () -> answers.add("null context"));
        // A null context leaves no shared instance and logs error 1001.
        assertNull(YFABTest.shareInstance());
        assertTrue(TestSupport.logs("ABTest").contains("YFABTest error 1001: context is null, A/B Testing SDK is not initialised"));

        init();
        JSONObject body = new JSONObject(server.requests().get(0));
        assertEquals("com.galvatix.library", body.getString("app_id"));
        assertEquals("1.0", body.getString("app_version"));
        assertEquals("a1b2c3", body.getJSONObject("distinct_id").getString("android_id"));
        // The served 20 from e1 wins over the default 10.
        assertEquals(20, (int) value("coins", 10));

        YFABTest.initABTest(context, () -> answers.add("second init"));
        ask(reply("\"code\":200,\"updateTime\":1800,\"debug\":0", E2));
        assertEquals("changed", answers.poll(10, SECONDS));
        // The second init's listener never fires. The later change reaches the first listener
        // once, and nothing else is queued.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void servedValuesAreReadAndStayAfterAFreshStart() throws Exception {
        init();
        YFABTest abTest = YFABTest.shareInstance();
        assertEquals(10, (int) abTest.getABTestValue("gems", 10));
        assertEquals("dark", abTest.getABTestValue("theme"));
        // For a missing name, the one-argument form returns an empty string, while
        // getExperimentPath returns null.
        assertEquals("", abTest.getABTestValue("font"));
        assertEquals("20", abTest.getExperimentPath("coins"));
        assertNull(abTest.getExperimentPath("font"));

        forget();
        server.setReply("not json");
        YFABTest.initABTest(context, null);
        // After forget, with an unreadable reply and no listener, the stored cache still provides
        // theme "dark".
        assertEquals("dark", YFABTest.shareInstance().getABTestValue("theme"));
    }

    @Test
    public void reqMergesTheNewExperimentsOverTheCachedOnes() throws Exception {
        init();
        // This reply has no debug field and is handled as a normal merge, so e1's coins and e2's
        // gems are both read.
        ask(reply("\"code\":200,\"updateTime\":1800", E2));
        assertEquals("changed", answers.poll(10, SECONDS));
        assertEquals(20, (int) value("coins", 10));
        assertEquals(5, (int) value("gems", 10));
    }

    @Test
    public void anUnchangedOrZeroUpdateTimeChangesNothing() throws Exception {
        init();
        ask(reply("\"code\":200,\"updateTime\":1700,\"debug\":0", E2));
        ask(reply("\"code\":200,\"updateTime\":0,\"debug\":0", E2));
        ask(reply("\"code\":200,\"updateTime\":1800,\"debug\":0", E3));
        assertEquals("changed", answers.poll(10, SECONDS));
        assertEquals(10, (int) value("gems", 10));
        // The replies with 1700 and with 0 were skipped, so gems keeps its default of 10. The
        // reply with 1800 merged e3, and only that one notified.
        assertEquals(1, (int) value("stars", 0));
    }

    @Test
    public void aTestDeviceGetsTheServersListAlone() throws Exception {
        init();
        ask(reply("\"code\":200,\"updateTime\":1700,\"debug\":1", E2));
        assertEquals("changed", answers.poll(10, SECONDS));
        // With debug 1, even the unchanged time 1700 is applied, and the list replaces the cache:
        // e1's coins are gone (default 10) and gems is 5.
        assertEquals(10, (int) value("coins", 10));
        assertEquals(5, (int) value("gems", 10));
    }

    @Test
    public void aFailedOrUnreadableReplyLeavesTheCacheForALaterGoodOne() throws Exception {
        // No init runs in this test, so the store must be set up before the request helper writes
        // to it.
        IStoreManagerFactory.initStoreManager(context);
        IApiCallback<Map<String, Experiment>> callback = new IApiCallback<Map<String, Experiment>>() {
            @Override
            public void onSuccess(Map<String, Experiment> experiments) {
                answers.add("success " + (experiments == null ? null : experiments.keySet()));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                answers.add("failure " + errorCode);
            }
        };
        server.setReply(reply("\"code\":500,\"updateTime\":1900,\"debug\":0", E2));
        new YFABTestApiRequestHelper<>().requestExperimentsAndUpdateCache(new HashMap<>(), null, false, callback);
        assertEquals("failure 500", answers.poll(10, SECONDS));
        // A reply whose code field is 500 reports failure 500 and leaves the cache without e2, so
        // gems keeps its default of 10.
        assertEquals(10, (int) YFABTestCacheManager.getInstance().getExperimentValue("gems", 10));

        server.setReply("not json");
        new YFABTestApiRequestHelper<>().requestExperimentsAndUpdateCache(new HashMap<>(), null, false, callback);
        // A body that is not JSON reports failure with code 0.
        assertEquals("failure 0", answers.poll(10, SECONDS));

        server.setReply(reply("\"code\":200,\"updateTime\":1900,\"debug\":0", E2));
        new YFABTestApiRequestHelper<>().requestExperimentsAndUpdateCache(new HashMap<>(), null, false, callback);
        // The same update time 1900 now succeeds. The failed replies did not record their time,
        // and the fresh cache ends holding only e2.
        assertEquals("success [e2]", answers.poll(10, SECONDS));
    }
}
