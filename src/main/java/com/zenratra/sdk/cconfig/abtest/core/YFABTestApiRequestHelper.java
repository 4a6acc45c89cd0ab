/*
 * Posts the A/B experiment request and turns the reply into cache updates. The overloaded
 * requestExperiments methods build the body with ExperimentRequest, pick one of two endpoints by
 * YFRemoteConfig.isInland, send it through HttpUtil and hand the decoded text to the callback.
 * requestExperimentsAndUpdateCache wraps that callback: it reads code, updateTime and debug from
 * the reply, then replaces the cache for a test device, merges the data for a 200 reply with a new
 * updateTime, or reports failure. Two values persist between requests through the store manager,
 * the test-device flag and the last updateTime, so the store manager must be set up before a reply
 * is handled.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import android.text.TextUtils;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.entity.ExperimentRequest;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.abtest.utils.JSONUtils;
import com.zenratra.sdk.cconfig.utils.HttpUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实验请求辅助类
 *
 * @param <T>
 */
public class YFABTestApiRequestHelper<T> {

    public static final int DEFAULT_TIMEOUT = 30 * 1000;// 默认请求超时时间 30s
    private static final String TAG = "SAB.SensorsABTestApiRequestHelper";
    private boolean mHasCallback = false;

    /**
     * 请求的 userIdentifier 值
     */
    private String mUserIdentifier;

    /**
     * 请求试验的超时时间
     */
    private int timeoutMillSeconds = DEFAULT_TIMEOUT;


    /**
     * 请求试验列表，结果通过回调返回
     *
     * @param api            请求参数
     * @param userIdentifier 用户标识
     * @param distinctId     用户 id 信息
     * @param isReset        是否重置
     * @param callBack       回调
     */
    void requestExperiments(Map<String, String> api, String userIdentifier, JSONObject distinctId,
                            boolean isReset, final IApiCallback<String> callBack) {

        ExperimentRequest request = new ExperimentRequest(api, userIdentifier, distinctId);
        JSONObject json = request.createRequestBody(isReset);
        // When createRequestBody returns null or an empty body the method returns without calling
        // callBack, so the caller gets neither success nor failure.
        if (json == null) {
            ABLog.d(
                    TAG + "json 为空 不请求AB测试");
            return;
        }
        String jsonParam = json.toString();
        if (TextUtils.isEmpty(jsonParam)) {
            ABLog.d(TAG + "request body is empty and request cancel");
            return;
        }

        String url = "";
        // isInland chooses between the two endpoints; nothing else in the request changes with it.
        if (YFRemoteConfig.isInland){
            url = "https://abtest-cn.example/abtest/v1/";
        }else {
            url = "https://abtest.example/abtest/v1/";
        }
        ABLog.d(TAG + "[imprint] requestExperiments url:"+url) ;
        // Both branches accept a null callBack; errors pass the HTTP response code and message
        // through, while success passes the decoded body, not the raw bytes.
        HttpUtil.post(url, null, jsonParam, false, new HttpUtil.CallBack() {
            @Override
            public void onSuccess(HttpUtil.Response response) {
                String content = HttpUtil.decodeData(response.responseContent)  ;
                ABLog.d("YFRemoteConfig request ablog onSuccess respse："+content);

                if (callBack != null) {
                    callBack.onSuccess(content);
                }
            }

            @Override
            public void onError(HttpUtil.Response response) {
                if (callBack != null) {
                    callBack.onFailure(response.responseCode, response.errorMessage);
                }
            }

        }) ;

    }

    /**
     * These overloads fill the missing identifier with null and defer to the full method.
     */
    void requestExperiments(Map<String, String> api, String userIdentifier, boolean isReset,
                            final IApiCallback<String> callBack) {
        requestExperiments(api, userIdentifier, null, isReset, callBack);
    }

    void requestExperiments(Map<String, String> api, JSONObject distinctId, boolean isReset,
                            final IApiCallback<String> callBack) {
        requestExperiments(api, null, distinctId, isReset, callBack);
    }


    public YFABTestApiRequestHelper setTimeoutMillSeconds(int timeoutMillSeconds) {
        this.timeoutMillSeconds = timeoutMillSeconds;
        return this;
    }

    /**
     * 请求A/B实验参数
     *
     * @param api
     * @param distinctId
     * @param isReset
     * @param callBack
     */
    void requestExperimentsAndUpdateCache(Map<String, String> api, JSONObject distinctId, boolean isReset,
                                          final IApiCallback<Map<String, Experiment>> callBack) {
        // What callBack receives: onFailure on a network error; onFailure(2001) for a test device;
        // onFailure alone for a non-200 code or a parse error. It gets nothing when a 200
        // response's updateTime is unchanged or 0.
        requestExperiments(api, distinctId, isReset, new IApiCallback<String>() {
            @Override
            public void onFailure(int error_code, String message) {
                ABLog.d(
                        TAG + "onFailure error_code: " + error_code
                                + ",message: " + message);
                if (null != callBack) {
                    callBack.onFailure(error_code, message);
                }
            }

            @Override
            public void onSuccess(String response) {
                // code lives outside the try so the catch can report it; a reply that is not JSON
                // at all fails before code is read, so callBack gets onFailure with 0 and the
                // parse message.
                int code = 0 ;

               try {
                   JSONObject object = new JSONObject(response) ;
                   // Defaults for absent fields: code 0, updateTime 0, debug 0. A response without
                   // "debug" is not from a test device.
                   code =  object.has("code") ? object.getInt("code") : 0 ;
                   long dataVersion = object.has("updateTime") ? object.getLong("updateTime") : 0  ;
                   int  debug =  object.has("debug") ? object.getInt("debug") : 0 ;

                   // isDebug also stores the flag, so a parsed reply rewrites the test-device
                   // state even when its code is not 200.
                   boolean isTestDevice =  isDebug(debug) ;

                   if(isTestDevice){
                       ABLog.d(
                               TAG + "当前ab测试是测试设备，走测试逻辑,参数以服务端为准，不进行参数合并");
                       // Test devices skip both the code and the updateTime checks; their data
                       // array is wrapped as an "experiments" object and loaded with
                       // loadExperimentsFromCache instead of merged, and a reply without data
                       // loads an empty string.
                       JSONArray data = object.optJSONArray("data");
                       JSONObject dataJson = null;
                       if (data != null) {
                           dataJson = new JSONObject();
                           dataJson.put("experiments", data);
                       }
                       YFABTestCacheManager.getInstance()
                               .loadExperimentsFromCache(null != dataJson ? dataJson
                                 .toString() : "");
                       if (callBack != null) {
                           // The cache is already loaded at this point, so this failure code does
                           // not mean the data was dropped.
                           callBack.onFailure(2001, response);
                       }
                       return;
                   }

                   // Only a 200 response stores its new updateTime, so a non-200 one leaves that
                   // time unseen.
                   if(code == 200 && !isNewUpdateTime(dataVersion)){
                       // Reached only for an unchanged or zero time. A new time was already saved
                       // by isNewUpdateTime before the merge below runs, so if that merge throws,
                       // a resend of the same time ends up here and is skipped.
                       ABLog.d(
                               TAG + "当前ab测试配置无更新不处理");
                       return;
                   }

                   ABLog.d(TAG + String
                           .format("试验返回：response：%s", response));
                   ConcurrentHashMap<String, Experiment> experiments = null;
                   // Only code 200 updates the cache. Other codes call onFailure alone.
                   if (code == 200) {
                       ABLog.d(TAG + String
                               .format("获取试验成功：results：%s", JSONUtils.formatJson(object.toString())));
                       // 1. 将结果保存进内存和磁盘
                       JSONArray data = object.optJSONArray("data");
                       JSONObject dataJson = null;
                       if (data != null) {
                           dataJson = new JSONObject();
                           dataJson.put("experiments", data);
                       }
                       // Same wrapping as the test-device branch, but the data is merged into the
                       // cache and the resulting map goes to onSuccess.
                       experiments = YFABTestCacheManager.getInstance()
                               .mergeExperimentAndLoadCache(null != dataJson ? dataJson
                                       .toString() : "");
                       // 2. 返还结果
                   } else {
                       ABLog.d(TAG + "获取实验失败");
                       if (null != callBack) {
                           callBack.onFailure(code, response);
                       }
                       return;
                   }
                   if (null != callBack) {
                       callBack.onSuccess(experiments);
                   }

               }catch (Exception e){
                   // Exceptions from the cache calls and from callBack.onSuccess also land here,
                   // so a throwing onSuccess is followed by onFailure with the code already read,
                   // for example 200.
                   e.printStackTrace();
                   ABLog.d(TAG + String
                           .format("试验数据解析失败，response ：%s！", response + " \n" + e
                                   .getMessage()));
                   if (null != callBack) {
                       callBack.onFailure(code, e.getMessage());
                   }

               }
            }
        });
    }


    /**
     *
     * 判断当前的用户id是否为测试设置
     * @param debug
     * @return
     */
    private boolean isDebug(int debug){
        // Only 1 counts as a test device; 0, 2 or a missing field all store false. The write
        // happens on every call, so the stored flag matches the last reply that got this far.
        boolean isdebug = false ;
        if(debug == 1){
            isdebug = true ;
            //true 表示是测试ID
            IStoreManagerFactory.getStoreManager().putBoolean("key_with_isdebug", true) ;
        }else {
            //false 表示不是测试id
            IStoreManagerFactory.getStoreManager().putBoolean("key_with_isdebug", false);
        }
        return isdebug ;
    }

    /**
     * 判断是否进行处理
     * @param timeStamp
     * @return
     */
    private  boolean isNewUpdateTime(long  timeStamp){
        // Times are compared by their decimal strings, which for two longs matches comparing the
        // numbers, and any change counts, so a time older than the stored one is handled too.
        // Example: stored 0 and new 5 returns true and stores 5; a second 5 returns false; then 3
        // returns true and stores 3.
        boolean isHandle = false ;

        String newTimeStamp = String.valueOf(timeStamp) ;
        // 0 为空不更新
        if(timeStamp == 0)  {
            return  false ;
        }

        //获取本地保存的时间戳
        long  oldTimeStamp = IStoreManagerFactory.getStoreManager().getLong("key_with_updateTime" ,0) ;

        //1.首次获取oldTimeStamp 为空 2. 线上版本与当前保存的版本不一致  两种情况去处理
        if(oldTimeStamp == 0){
            isHandle = true ;
        }else {
            if(newTimeStamp.equals(String.valueOf(oldTimeStamp))){
                ABLog.d(TAG + "当前本地最后一次请求的时间撮不为空同时和线上版本一致，不进行处理");
                ABLog.d(TAG + "[imprint] newTimeStamp.equals(oldTimeStamp)");

                isHandle = false ;
            }else {
                isHandle = true ;
            }
        }

        if(isHandle){
            IStoreManagerFactory.getStoreManager().putLong("key_with_updateTime", timeStamp);
            ABLog.d(TAG + "将线上版本的时间撮进行保存" + timeStamp);
        }

        return isHandle ;
    }

    private void debug(){
    }

}
