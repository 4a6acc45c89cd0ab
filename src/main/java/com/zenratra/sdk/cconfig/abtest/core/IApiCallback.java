/*
 * Declares the two ways a request can end: a typed result, or an error code with a message.
 */
package com.zenratra.sdk.cconfig.abtest.core;

/**
 * 请求结果回调
 */
public interface IApiCallback<T> {
    void onSuccess(T t);

    void onFailure(int errorCode, String message);
}
