package com.zenratra.sdk.cconfig.listener;

/**
 * 实验缓存更新的回调
 */
public interface ABTestConfigChangedListener {
    /**
     * Called when the cached experiments changed; it may run on a background thread.
     */
    void onConfigChanged();
}
