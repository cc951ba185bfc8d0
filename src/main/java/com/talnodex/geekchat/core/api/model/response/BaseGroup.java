/*
 * Reads a group's summary fields from its JSON. MainUser builds one for each entry of its groups
 * array, and Group adds a parser.
 */
package com.talnodex.geekchat.core.api.model.response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseGroup extends Response {
    public BaseGroup(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * A missing field gives 0, so the date falls back to the epoch.
     */
    public Date getLastMessageDate() {
        return new Date(json.optLong("_last_message_date"));
    }

    public int getMemberCount() {
        return json.optInt("member_count");
    }

    public int getMessagesCount() {
        return json.optInt("messages_count");
    }

    public boolean isPublic() {
        return json.optBoolean("public");
    }
}
