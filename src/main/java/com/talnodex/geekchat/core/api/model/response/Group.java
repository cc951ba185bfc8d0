/*
 * A BaseGroup with its own parser. MainActivity turns one into extras to open its discussion.
 */
package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends BaseGroup {
    public static final Parser<Group> PARSER = (type, json, metadata) -> new Group(json);

    public Group(JSONObject json) throws JSONException {
        super(json);
    }
}
