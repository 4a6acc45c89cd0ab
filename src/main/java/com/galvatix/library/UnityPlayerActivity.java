/*
 * Launch activity built on the Unity player activity. onCreate loads the native appdalib library
 * and reports the start before super.onCreate, then initializes the privacy, helper, ads and
 * billing managers in that order. Pause, resume and destroy are forwarded to BaseAgent after the
 * superclass runs.
 */
package com.galvatix.library;

import android.os.Bundle;

import com.appda.appdaevent.appdaEvent;
import com.zenratra.core.plugin.BaseAgent;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    public boolean Start() {
        System.loadLibrary("appdalib");
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Start();
        appdaEvent.Started(this);
        super.onCreate(savedInstanceState);
        PrivacyManager.Instance().init(this);
        Helper.Instance().init(this);
        AdsManager.Instance().init(this, savedInstanceState);
        AppBillingManager.Instance().init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseAgent.onDestroy(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseAgent.onResume(this);
    }
}
