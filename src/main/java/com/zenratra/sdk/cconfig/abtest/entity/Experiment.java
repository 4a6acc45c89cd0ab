/*
 * Wraps the JSON of one experiment. It keeps the whole object so the cache can save it, and it
 * pulls out the id and the variables. Missing variables become an empty object, so lookups on
 * variables never meet null.
 */
package com.zenratra.sdk.cconfig.abtest.entity;

import org.json.JSONObject;

/**
 * 实验：{"experiment_id": "...", "variables": {"name": value, ...}}
 */
public class Experiment {
    public final String experimentId;
    public final JSONObject variables;
    public final JSONObject json;

    public Experiment(JSONObject json) {
        this.json = json;
        experimentId = json.optString("experiment_id");
        JSONObject vars = json.optJSONObject("variables");
        variables = vars != null ? vars : new JSONObject();
    }
}
