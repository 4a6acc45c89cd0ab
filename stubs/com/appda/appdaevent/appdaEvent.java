// Stand-in for the appda SDK: logs that it was told of the activity's start.
package com.appda.appdaevent;

import android.app.Activity;
import android.util.Log;

public class appdaEvent {
    public static void Started(Activity activity) {
        Log.i("appda", "Started " + activity.getClass().getName());
    }
}
