/*
 * Holds a process-wide switch that other code reads; it starts as false.
 */
package com.zenratra.sdk.cconfig;

public class YFRemoteConfig {
    /** True selects the mainland China host for A/B requests. */
    public static boolean isInland = false;
}
