/*
 * Records a user's ownership of one item: its quantity plus the item itself, built as a
 * SwagContent from the nested swag object.
 */
package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/** A swag a user owns, with its quantity. */
public class UserSwagContent extends Response {
    public static final Parser<UserSwagContent> PARSER = (type, json, metadata) -> new UserSwagContent(json);

    public UserSwagContent(JSONObject json) throws JSONException {
        super(json);
    }

    public SwagContent getSwag() {
        // Never returns null. A missing swag object becomes an empty SwagContent, whose SKU is
        // null and whose type is 0.
        JSONObject swag = json.optJSONObject("swag");
        try {
            return new SwagContent(swag != null ? swag : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getQuantity() {
        return json.optInt("quantity");
    }
}
