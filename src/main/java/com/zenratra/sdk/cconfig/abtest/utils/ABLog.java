/*
 * Sends debug and error messages to the Android log under one shared tag, which the tests read
 * back by that tag.
 */
package com.zenratra.sdk.cconfig.abtest.utils;

import android.util.Log;

public class ABLog {
    private static final String TAG = "ABTest";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
