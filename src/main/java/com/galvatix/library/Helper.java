/*
 * Gathers utilities around one activity: restarting the app, the Play in-app review with a
 * store-page fallback, a support email whose subject holds the app name and version, the
 * advertising id, Adjust events and forwarding JSON properties to YFDataAgent. init must be called
 * first because every instance method reads _activity. preInAppRatting caches a ReviewInfo that
 * intentToMarket uses once. Without a cached ReviewInfo, intentToMarket opens the store listing
 * instead. Every activity launch goes through safedkStartActivity, which ignores null intents.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSONObject;
import com.zenratra.sdk.dataacqu.YFDataAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;


public class Helper {
	private static String _AdToken = "YOUR_ADJUST_EVENT_TOKEN";
	private ReviewInfo _reviewInfo = null;
    private static Helper _Instance = null;
    
    public static Helper Instance() {
        if(_Instance == null) {
            synchronized(Helper.class) {
                if(_Instance == null) {
                    _Instance = new Helper();
                }
            }
        }
        return _Instance;
    }
    
    private Activity _activity = null;
    private ReviewManager _reviewManager;
    
    public void init(Activity activity) {
        _activity = activity;
    }

    /**
     * Starts this package's launch intent and then finishes the current activity. If the package
     * has no launch intent, nothing starts but the activity still finishes.
     */
    public void doRestart() {
        safedkStartActivity(_activity, _activity.getPackageManager().getLaunchIntentForPackage(_activity.getPackageName()));
        _activity.finish();
    }

	/**
	 * Requests a ReviewInfo in the background. If the request fails, _reviewInfo keeps its
	 * previous value.
	 */
	public void preInAppRatting() {
        _reviewManager = ReviewManagerFactory.create(_activity);

        Task request = _reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    _reviewInfo = (ReviewInfo)task.getResult();
				}
			}
        });
    }

    /**
     * A cached ReviewInfo is used once: the completion listener clears it whether or not the flow
     * succeeded, so a second call falls through to the store unless preInAppRatting runs again.
     * Without one, the market: URI opens if some app can handle it, and otherwise the https store
     * page opens.
     */
    public  void intentToMarket() {
        if (_reviewInfo != null && _reviewManager != null) {
            Task flow = _reviewManager.launchReviewFlow(_activity, _reviewInfo);
            flow.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    _reviewInfo = null;
                }
            });
            return;
        }

        String pkgName = _activity.getPackageName();
        String marketUri = "market://details?id=" + pkgName;
        String marketUrl = "https://play.google.com/store/apps/details?id=" + pkgName;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUri));

        //verify intent
        if (intent.resolveActivity(_activity.getPackageManager()) != null) {
            safedkStartActivity(_activity, intent);
            return;
        }

        intent.setData(Uri.parse(marketUrl));
        safedkStartActivity(_activity, intent);
    }

	/**
	 * The subject is built as Name(android-vVersion), and the error strings from the two getters
	 * can end up in it. When no app handles mailto, a toast is shown instead.
	 */
	public void sendEmail() {
	    String email = "support@studio.example";
	    Uri uri = Uri.parse("mailto:" + email);
	    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        StringBuilder bd = new StringBuilder(getAppName());
        bd.append("(android-v").append(getVersionName()).append(')');

	    it.putExtra(Intent.EXTRA_SUBJECT, bd.toString());
	    if(it.resolveActivity(_activity.getPackageManager()) != null){
	    	safedkStartActivity(_activity, Intent.createChooser(it,""));
	    }  else {
			Toast.makeText(_activity,"find mail app falied !", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isDebug() {
        return (_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

	public String getAppName(){
		try {
			return String.valueOf(_activity.getPackageManager().getApplicationLabel(_activity.getApplicationInfo()));
		} catch (Throwable e) {
            Log.i("CDGame", "getAppName >> e:" + e.toString());
			return "app name error!";
		}
    }

	public String getVersionName(){
		try {
			return _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "version name error!";
		}
	}

	/**
	 * AdvertisingIdClient blocks and throws when called on the main thread. That failure, like any
	 * other, returns "none".
	 */
	public String getDeviceId(){
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(_activity).getId();
        } catch (Exception e) {
            return  "none";
        }
	}
	
	public void adjustTrack(String token){
        Adjust.trackEvent(new AdjustEvent(token));
	}
	
	public void adjustAdEventTrack(){
		adjustTrack(_AdToken);
    }

    /**
     * Copies the fastjson entries into a plain HashMap before handing them over. Values keep their
     * fastjson types, so nested objects stay JSONObject.
     */
    public void trackEASUserSetEvent(String json) {
        JSONObject jsonObject = JSONObject.parseObject(json);
        Map<String, Object> map = new HashMap<>();
        for(Map.Entry<String, Object> entry: jsonObject.entrySet()){
            map.put(entry.getKey(), entry.getValue());
        }
        YFDataAgent.trackUserSet(map);
    }

    public void trackEASUserSetOnceEvent(String json) {
        JSONObject jsonObject = JSONObject.parseObject(json);
        Map<String, Object> map = new HashMap<>();
        for(Map.Entry<String, Object> entry: jsonObject.entrySet()){
            map.put(entry.getKey(), entry.getValue());
        }
        YFDataAgent.trackUserSetOnce(map);
    }

    /**
     * Works like trackEASUserSetEvent but sends the map through trackUserAdd.
     */
    public void trackEASUserSetAddEvent(String json) {
        JSONObject jsonObject = JSONObject.parseObject(json);
        Map<String, Object> map = new HashMap<>();
        for(Map.Entry<String, Object> entry: jsonObject.entrySet()){
            map.put(entry.getKey(), entry.getValue());
        }
        YFDataAgent.trackUserAdd(map);
    }

    /**
     * Converts the JSON the same way as the user-property methods and attaches the map to the
     * named event.
     */
    public void trackEASEvent(String eventName, String json) {
	    JSONObject jsonObject = JSONObject.parseObject(json);
        Map<String, Object> map = new HashMap<>();
        for(Map.Entry<String, Object> entry: jsonObject.entrySet()){
            map.put(entry.getKey(), entry.getValue());
        }
        YFDataAgent.trackEvents(eventName, map);
    }

    /**
     * Returns silently on a null intent, for example when doRestart finds no launch intent. The
     * log line is written before that check.
     */
    public static void safedkStartActivity(Activity activity, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        activity.startActivity(intent);
    }
}
