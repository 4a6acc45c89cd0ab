/*
 * Pretty-prints JSON object text with a two-space indent for logging. Text that is not a JSON
 * object, such as an array, comes back unchanged.
 */
package com.zenratra.sdk.cconfig.abtest.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    /**
     * The JSON object indented for the log, or the text as it is when it is not one.
     */
    public static String formatJson(String json) {
        try {
            return new JSONObject(json).toString(2);
        } catch (JSONException e) {
            return json;
        }
    }
}
