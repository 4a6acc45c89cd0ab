/*
 * Holds the parameters of one experiment request and builds its JSON body: the api map's entries
 * plus user_identifier, distinct_id and is_reset.
 */
package com.zenratra.sdk.cconfig.abtest.entity;

import com.zenratra.sdk.cconfig.abtest.utils.ABLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实验请求参数
 */
public class ExperimentRequest {
    private final Map<String, String> mApi;
    private final String mUserIdentifier;
    private final JSONObject mDistinctId;

    public ExperimentRequest(Map<String, String> api, String userIdentifier, JSONObject distinctId) {
        mApi = api;
        mUserIdentifier = userIdentifier;
        mDistinctId = distinctId;
    }

    /**
     * The api's entries, with the user identifier and distinct id where given; null when it can't be built.
     */
    public JSONObject createRequestBody(boolean isReset) {
        try {
            // A null api map gives a body that holds only the fields added below.
            JSONObject body = mApi != null ? new JSONObject(mApi) : new JSONObject();
            // org.json removes a key when the value put for it is null. A missing identifier or
            // distinct id is therefore left out of the body instead of being sent as JSON null.
            body.put("user_identifier", mUserIdentifier);
            body.put("distinct_id", mDistinctId);
            // is_reset is always written, so the body always holds at least this field.
            body.put("is_reset", isReset);
            return body;
        } catch (JSONException e) {
            ABLog.e("ExperimentRequest createRequestBody is error " + e.getMessage());
            // Callers must expect null here and not send a body.
            return null;
        }
    }
}
