/*
 * Wraps a community reply and exposes its discussion URL from the shared JSON.
 */
package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

public class Community extends Response {
    public static final Parser<Community> PARSER = (type, json, metadata) -> new Community(json);

    public Community(JSONObject json) throws JSONException {
        super(json);
    }

    public String getDiscussionUrl() {
        // Returns null, not an empty string, when the field is absent.
        return json.optString("discussion_url", null);
    }
}
