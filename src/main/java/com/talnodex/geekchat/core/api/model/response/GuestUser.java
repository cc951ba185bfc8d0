/*
 * Wraps a user's JSON. The static from helper lets messages read a user field that may be either
 * an embedded object or a bare id.
 */
package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/** Another user as messages and direct messages name them. */
public class GuestUser extends Response {
    public static final Parser<GuestUser> PARSER = (type, json, metadata) -> new GuestUser(json);

    public GuestUser(JSONObject json) throws JSONException {
        super(json);
    }

    public String getUsername() {
        return json.optString("username");
    }

    /**
     * With no object under field, the field's string value becomes the only key, _id. getId then
     * works, but getUsername finds no username.
     */
    static GuestUser from(JSONObject json, String field) {
        JSONObject user = json.optJSONObject(field);
        try {
            return new GuestUser(user != null ? user : new JSONObject().put("_id", json.optString(field)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
