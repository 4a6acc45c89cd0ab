/*
 * Keeps one shared instance that holds the activity passed to init. Instance creates that instance
 * on first use, under a lock on the class.
 */
package com.galvatix.library;

import android.app.Activity;
import android.os.Bundle;

public class AdsManager {
    private static AdsManager _Instance = null;

    public static AdsManager Instance() {
        if(_Instance == null) {
            synchronized(AdsManager.class) {
                // Only the thread that holds the lock checks a second time, so two threads that
                // both passed the first check still create just one instance.
                if(_Instance == null) {
                    _Instance = new AdsManager();
                }
            }
        }
        return _Instance;
    }

    private Activity _activity = null;

    public void init(Activity activity, Bundle savedInstanceState) {
        _activity = activity;
    }
}
