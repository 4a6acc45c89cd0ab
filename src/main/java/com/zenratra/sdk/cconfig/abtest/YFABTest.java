/*
 * Entry point of the A/B testing SDK, built around two static fields that initABTest fills once:
 * the singleton, which holds the application context and sets up the local store, and a
 * YFemoeABTestHelper bound to the change listener. req triggers the helper's request, while the
 * getters only read values already held by YFABTestCacheManager and never go to the network.
 * initABTest must come first: before it, req does nothing and shareInstance returns null. The
 * getters catch their own exceptions and fall back to a default, an empty string or null.
 */
package com.zenratra.sdk.cconfig.abtest;

import android.content.Context;

import com.zenratra.sdk.cconfig.abtest.core.YFABErrorDispatcher;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestCacheManager;
import com.zenratra.sdk.cconfig.abtest.core.YFemoeABTestHelper;
import com.zenratra.sdk.cconfig.abtest.entity.YFABErrorEnum;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;

/**
 * A/B Testing Android SDK 入口类
 * <p>
 */
public class YFABTest {

    private static final String TAG = "YFABTest";
    private static YFABTest sInstance;// 单例对象
    protected static final int TIMEOUT_REQUEST = 30 * 1000;
    private Context mContext;
    /**
     * Null until initABTest creates it, which is what makes req a no-op before then.
     */
    private static YFemoeABTestHelper yFemoeABTestHelper ;

    /**
     * 单例，请优先使用 {@link #initABTest(Context,ABTestConfigChangedListener)} ，然后再使用
     */
    YFABTest() {
    }

    /**
     * 私有构造函数，初始化 SDK
     *
     * @param context Context
     *      */
    private YFABTest(Context context) {
        // mContext is assigned before the store is set up, so it stays set when that setup throws;
        // the exception is only logged.
        try {
            mContext = context.getApplicationContext();
            // 初始化本地
            IStoreManagerFactory.initStoreManager(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.d(TAG + "initStoreManager is error" +
                    e.getMessage());
        }
    }

    /**
     * 初始化 AB Testing SDK
     *
     * @param context
     * @param configChangedListener
     */
    public synchronized static void initABTest(Context context,
                                               ABTestConfigChangedListener configChangedListener) {
        // A later call returns here even with a different listener, so that listener is never
        // registered.
        if (sInstance != null) {
            // SDK 重复初始化
            ABLog.d(TAG + "A/B Testing SDK 重复初始化！只有第一次初始化有效！");
            return;
        }
        if (null == context) {
            // 初始化失败
            YFABErrorDispatcher.dispatchSABException(YFABErrorEnum.SDK_NULL_CONTEXT);
            return;
        }
        // sInstance is assigned before the helper is built, so if the helper throws, later calls
        // still return early at the duplicate check and the helper stays null.
        try {
            ABLog.d(TAG + " 当前abTest开始初始化");
            sInstance = new YFABTest(context.getApplicationContext());
            yFemoeABTestHelper = new YFemoeABTestHelper();
            yFemoeABTestHelper.init(context.getApplicationContext(), configChangedListener) ;

        } catch (Exception e) {
            e.printStackTrace();
            ABLog.d(TAG + "initABTest is error" +
                    e.getMessage());
        }
    }

    public static void req(){
        if (yFemoeABTestHelper != null) {
            yFemoeABTestHelper.request();
        }
    }

    /**
     * 返回 SDK 的单例实例
     *
     *
     * @return
     */
    public static YFABTest shareInstance() {
        if (null == YFABTest.sInstance) {
            ABLog.d(
                    TAG + "initABTest(Context context) 接口调用失败，A/B Testing SDK 未初始化");
            YFABTest.sInstance = null;
        }
        return YFABTest.sInstance;
    }


    /**
     * 获取实验参数，如果实验参数不存在，则返回默认值
     * <p>
     *
     * @param name         参数名字
     * @param defaultValue 默认参数，如果无法获取远程实验参数，则返回默认参数
     * @return 实验参数值
     */
    @SuppressWarnings("unchecked")
    public <T> T getABTestValue(String name, T defaultValue) {

        try {
            ABLog.d(TAG + "fetchCacheABTest param name: " + name + ",default value: " + defaultValue);

            Object experimentValue = YFABTestCacheManager.getInstance().getExperimentValue(name, defaultValue);
            if (experimentValue != null) {
                // The cast to T is erased at runtime, so a cached value of another type is not
                // caught here; the ClassCastException appears where the caller uses the result.
                return (T) experimentValue;
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e("getABTestValue " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * 获取实验参数，如果实验参数不存在，则返回空字符串
     * <p>
     *
     * @param name 参数名字
     * @return 实验参数值
     */
    @SuppressWarnings("unchecked")
    public String getABTestValue(String name) {

        try {
            ABLog.d(TAG + "getABTestValue param name: " + name);

            // An absent key gives an empty string, but a lookup that throws falls through to null.
            String experimentValue = YFABTestCacheManager.getInstance().getExperimentValue(name, null);
            if (experimentValue != null) {
                return experimentValue;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e("getABTestValue not defaultValue " + e.getMessage());
        }
        return null;
    }

    public Context getContext() {
        return mContext;
    }


    public String getExperimentPath(String path) {

        try {
            ABLog.d(TAG + "getExperimentPath key: " + path);

            // Unlike the two getters, this uses the one-argument lookup and has no default; it
            // gives null when the lookup throws or returns null itself.
            return  YFABTestCacheManager.getInstance().getExperimentValue(path);
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e("getABTestValue not defaultValue " + e.getMessage());
        }
        return null;
    }
}
