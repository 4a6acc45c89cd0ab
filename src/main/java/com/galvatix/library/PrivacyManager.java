/*
 * Keeps a consent status that the BaseAgent consent listener updates, shows the consent form on
 * request, and reports Google DMA consent flags to Adjust. init must run before requestPrivacy or
 * adjustDMA because it stores the activity both of them use. It also resets the status to -1,
 * configures BaseAgent, registers the listener and then calls BaseAgent.onCreate. After init only
 * the listener callbacks write privacyCode: it stays -1 until one fires, becomes 2 after a load or
 * update failure, 3 once BaseAgent reports status 3, and whatever BaseAgent reports when the form
 * is dismissed.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.zenratra.core.plugin.BaseAgent;
import com.zenratra.core.plugin.InfoUpdateCallback;
import com.zenratra.core.plugin.UmpListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public class PrivacyManager {
    private static PrivacyManager _instance;
    private Activity _activity;
    private int privacyCode;

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing first callers from each building one.
     */
    public static PrivacyManager Instance() {
        if (_instance == null) {
            synchronized (PrivacyManager.class) {
                if (_instance == null) {
                    _instance = new PrivacyManager();
                }
            }
        }
        return _instance;
    }

    /**
     * isEu is checked first, so -1 from BaseAgent wins even for a "gb" area code; otherwise "GB"
     * in any letter case counts as 1, like an EU result. Example: isEu 0 with "Gb" gives 1, with
     * "fr" gives 0.
     */
    public int getGeo() {
        int isEu = BaseAgent.isEu();
        if (isEu == -1){
            return -1;
        }else if (isEu == 1 || "gb".equals(BaseAgent.getAreaCode().toLowerCase())){
            return 1;
        }else{
            return 0;
        }
    }

    public int getPrivacyStatus() {
        return privacyCode;
    }

    public void init(Activity activity) {
        _activity = activity;
        privacyCode = -1;
        activity.getApplicationInfo();
        BaseAgent.autoShowPolicy(false);
        BaseAgent.onlyShowUmp(true);
        BaseAgent.setTagForUnderAgeOfConsent(false);
        BaseAgent.setUmpListener(new UmpListener() {
            @Override
            public void onConsentFormDismissed(FormError formError) {
                // Takes BaseAgent's status as it is, so a dismissal can overwrite an earlier 3.
                privacyCode = BaseAgent.getConsentStatus();
                Log.i("Pet Privacy", "onConsentFormDismissed " + privacyCode);
            }

            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                privacyCode = 2;
                Log.i("Pet Privacy", "onConsentFormLoadFailure " + privacyCode);
            }

            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
            }

            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                privacyCode = 2;
                Log.i("Pet Privacy", "onConsentInfoUpdateFailure " + privacyCode);
            }

            @Override
            public void onConsentInfoUpdateSuccess() {
                int consent = BaseAgent.getConsentStatus();
                Log.i("Pet Privacy", "onConsentInfoUpdateSuccess " + consent);
                // Only status 3 is copied here; any other status leaves privacyCode unchanged, for
                // example still -1.
                if (consent == 3) {
                    privacyCode = consent;
                }
            }

            @Override
            public void onFormCallback(int choose, String enname) {
                // A 3 survives the form callback; every other value, -1 included, becomes 2.
                if (privacyCode != 3) {
                    privacyCode = 2;
                }
                Log.i("Pet Privacy", "onFormCallback " + privacyCode);
            }
        });
        BaseAgent.onCreate(_activity, new InfoUpdateCallback() {
            @Override
            public void onCall() {

            }
        });
    }

    public void requestPrivacy() {
        // Posting to the UI thread lets callers on other threads ask for the form.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseAgent.showPolicy();
            }
        });
    }

    /**
     * 通过 Adjust 第三方分享上报 Google DMA 同意状态
     */
    public void adjustDMA(boolean eea, boolean ad_personalization, boolean ad_user_data) {
        // Each flag goes to Adjust as "1" or "0" under the google_dma key, so eea true with the
        // other two false sends 1, 0, 0; the values are sent in every build and logged only when
        // the app is debuggable.
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", eea?"1":"0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", ad_personalization?"1":"0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", ad_user_data?"1":"0");
        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
        boolean isDebug = (_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            Log.i("google_dma", "eea : " + (eea ? "1" : "0"));
            Log.i("google_dma", "ad_personalization : " + (ad_personalization ? "1" : "0"));
            Log.i("google_dma", "ad_user_data : " + (ad_user_data ? "1" : "0"));
        }
    }

}
