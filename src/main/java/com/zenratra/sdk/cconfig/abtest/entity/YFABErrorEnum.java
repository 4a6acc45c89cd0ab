/*
 * Lists the SDK errors. Each has a numeric code and a message, and the error dispatcher logs the
 * two together.
 */
package com.zenratra.sdk.cconfig.abtest.entity;

public enum YFABErrorEnum {
    SDK_NULL_CONTEXT(1001, "context is null, A/B Testing SDK is not initialised");

    public final int code;
    public final String message;

    YFABErrorEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
