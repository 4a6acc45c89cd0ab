/*
 * Starts the A/B flow. init loads the stored experiments into the cache and then calls request,
 * which posts the app id, the app version and the device's Android id; the listener hears when the
 * reply changed the cache. init must run before request, because request reads mContext, and a
 * failure from a null context is caught and logged. The store manager must already be initialised,
 * because init reads from it.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import android.content.Context;
import android.provider.Settings;

import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 加载本地实验，请求服务端实验并在缓存变化时通知监听者
 */
public class YFemoeABTestHelper {
    private Context mContext;
    private ABTestConfigChangedListener mListener;

    public void init(Context context, ABTestConfigChangedListener listener) {
        mContext = context;
        mListener = listener;
        // With nothing stored, the empty default loads an empty cache, and the load writes that
        // empty list back to the store.
        YFABTestCacheManager.getInstance().loadExperimentsFromCache(
                IStoreManagerFactory.getStoreManager().getString(YFABTestCacheManager.KEY_EXPERIMENTS, ""));
        request();
    }

    public void request() {
        try {
            Map<String, String> api = new HashMap<>();
            api.put("app_id", mContext.getPackageName());
            // A lookup of the app's own package that fails throws, and the catch below logs the
            // error; no request is sent.
            api.put("app_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            JSONObject distinctId = new JSONObject();
            distinctId.put("android_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            new YFABTestApiRequestHelper<>().requestExperimentsAndUpdateCache(api, distinctId, false,
                    new IApiCallback<Map<String, Experiment>>() {
                        @Override
                        public void onSuccess(Map<String, Experiment> experiments) {
                            // Only a success with a non-null map notifies the listener, so a
                            // success that carries null makes no call.
                            if (experiments != null && mListener != null) {
                                mListener.onConfigChanged();
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String message) {
                            // 2001: a test device, whose cache the server's list replaced.
                            if (errorCode == 2001 && mListener != null) {
                                // This failure code still means the cache changed, so the listener
                                // is told just as it is on success.
                                mListener.onConfigChanged();
                            }
                        }
                    });
        } catch (Exception e) {
            // When building the request fails, the error is logged and the listener is never
            // called.
            ABLog.e("YFemoeABTestHelper request is error " + e.getMessage());
        }
    }
}
