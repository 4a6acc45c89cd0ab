// Stand-in for the consent service (UMP behind the vendor's wrapper). The area is the device locale's country;
// consent is required (UMP status 2) in the EU/EEA and not required (1) elsewhere; the form it shows is
// loaded and dismissed with no answer given, so the status stays as it was.
package com.zenratra.core.plugin;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentForm;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BaseAgent {
    private static final String TAG = "BaseAgent";
    /**
     * Lists the EU and EEA only; UMP also asks consent in the UK and Switzerland, which count here
     * as not required.
     */
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");
    private static Activity sActivity;
    private static UmpListener sUmpListener;
    private static boolean sAutoShowPolicy = true;
    private static boolean sOnlyShowUmp;
    private static boolean sUnderAgeOfConsent;
    private static int sConsentStatus;

    public static String getAreaCode() {
        return Locale.getDefault().getCountry();
    }

    public static int isEu() {
        if (sActivity == null) {
            return -1;
        }
        return EEA.contains(getAreaCode().toUpperCase(Locale.ROOT)) ? 1 : 0;
    }

    public static void autoShowPolicy(boolean show) {
        sAutoShowPolicy = show;
    }

    public static void onlyShowUmp(boolean only) {
        sOnlyShowUmp = only;
    }

    public static void setTagForUnderAgeOfConsent(boolean underAge) {
        sUnderAgeOfConsent = underAge;
    }

    public static void setUmpListener(UmpListener listener) {
        sUmpListener = listener;
    }

    public static int getConsentStatus() {
        return sConsentStatus;
    }

    public static void onCreate(Activity activity, InfoUpdateCallback callback) {
        sActivity = activity;
        sConsentStatus = isEu() == 1 ? 2 : 1;
        Log.i(TAG, "onCreate area " + getAreaCode() + ", status " + sConsentStatus + ", only UMP " + sOnlyShowUmp
                + ", under age " + sUnderAgeOfConsent);
        // Answers inside onCreate; UMP answers a consent info update asynchronously.
        if (sUmpListener != null) {
            sUmpListener.onConsentInfoUpdateSuccess();
        }
        if (sAutoShowPolicy && sConsentStatus == 2) {
            showPolicy();
        }
        callback.onCall();
    }

    public static void showPolicy() {
        Log.i(TAG, "showPolicy");
        if (sUmpListener != null) {
            sUmpListener.onConsentFormLoadSuccess(new ConsentForm() {
            });
            sUmpListener.onConsentFormDismissed(null);
        }
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }
}
