// Stand-in for the analytics service: keeps one user profile and logs under tag "YFDataAgent" each event, and
// the profile after each change.
package com.zenratra.sdk.dataacqu;

import android.util.Log;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class YFDataAgent {
    private static final String TAG = "YFDataAgent";
    private static final Map<String, Object> sProfile = new TreeMap<>();

    public static void trackEvents(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "event " + eventName + " " + properties);
    }

    public static void trackUserSet(Map<String, Object> properties) {
        sProfile.putAll(properties);
        Log.i(TAG, "profile " + sProfile);
    }

    public static void trackUserSetOnce(Map<String, Object> properties) {
        properties.forEach(sProfile::putIfAbsent);
        Log.i(TAG, "profile " + sProfile);
    }

    public static void trackUserAdd(Map<String, Object> properties) {
        properties.forEach((key, value) -> sProfile.merge(key, value,
                (old, add) -> new BigDecimal(old.toString()).add(new BigDecimal(add.toString()))));
        Log.i(TAG, "profile " + sProfile);
    }
}
