/*
 * Gives the SDK one process-wide key-value store, backed by a private SharedPreferences file.
 * initStoreManager must run before anything calls getStoreManager, which returns null until then.
 * Each call to initStoreManager replaces the shared instance. Writes use apply, so a value can be
 * read back at once while the file is written later, and the caller does not wait.
 */
package com.zenratra.sdk.cconfig.abtest.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储：SDK 的键值保存在 SharedPreferences 中
 */
public class IStoreManagerFactory {
    private static IStoreManagerFactory sStoreManager;
    private final SharedPreferences mPreferences;

    private IStoreManagerFactory(Context context) {
        mPreferences = context.getSharedPreferences("com.zenratra.sdk.abtest", Context.MODE_PRIVATE);
    }

    public static void initStoreManager(Context context) {
        // A second call builds a new wrapper over the same file name, so values stored earlier are
        // still there.
        sStoreManager = new IStoreManagerFactory(context);
    }

    public static IStoreManagerFactory getStoreManager() {
        return sStoreManager;
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
