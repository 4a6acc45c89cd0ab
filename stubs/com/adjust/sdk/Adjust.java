// Stand-in for Adjust's tracker: logs under tag "Adjust" what would be tracked.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "event " + event.eventToken);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        Log.i("Adjust", "third party sharing " + sharing.isEnabled + " " + sharing.granularOptions);
    }
}
