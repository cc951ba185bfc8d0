package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/** A like, comment, follow, reward or other activity about the user. */
public class Interaction extends Response {
    public static final Parser<Interaction> PARSER = (type, json, metadata) -> new Interaction(json);

    public Interaction(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String toString() {
        // Falls back to the type when there is no summary. A failed reply shows its error instead.
        return isSuccess() ? json.optString("content_summary", json.optString("type")) : super.toString();
    }
}
