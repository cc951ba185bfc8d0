/*
 * Wraps an ownable item's JSON and gives its SKU, numeric type and name. UserSwagContent builds
 * one from its swag field.
 */
package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/** Something a user can own: coins, badges. */
public class SwagContent extends Response {
    public static final Parser<SwagContent> PARSER = (type, json, metadata) -> new SwagContent(json);

    public SwagContent(JSONObject json) throws JSONException {
        super(json);
    }

    public String getSku() {
        // Returns null when the SKU is absent.
        return json.optString("sku", null);
    }

    public int getType() {
        return json.optInt("type");
    }

    @Override
    public String toString() {
        // Returns the item's name on success. Otherwise it returns Response's error text or JSON.
        return isSuccess() ? getName() : super.toString();
    }
}
