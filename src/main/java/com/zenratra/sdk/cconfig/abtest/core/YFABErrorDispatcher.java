/*
 * Reports an SDK error by logging its code and message at error level under the A/B log tag; the
 * caller gets no exception.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import com.zenratra.sdk.cconfig.abtest.entity.YFABErrorEnum;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;

/**
 * SDK 错误分发
 */
public class YFABErrorDispatcher {
    public static void dispatchSABException(YFABErrorEnum error) {
        ABLog.e("YFABTest error " + error.code + ": " + error.message);
    }
}
