/*
 * A group message read from its JSON: the group id, the content and the creator, who may be
 * embedded or given by id. Directmessage extends it with a recipient.
 */
package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/** A message of a discussion group. */
public class Message extends Response {
    public static final Parser<Message> PARSER = (type, json, metadata) -> new Message(json);

    public Message(JSONObject json) throws JSONException {
        super(json);
    }

    public String getGroupId() {
        // DataContext stores this value as the group_id column and filters discussions by it.
        return json.optString("group");
    }

    public String getContent() {
        return json.optString("content");
    }

    /**
     * Builds a new GuestUser on each call, from an embedded object or a bare id.
     */
    public GuestUser getCreatedBy() {
        return GuestUser.from(json, "created_by");
    }

    @Override
    public String toString() {
        // On success it renders as "username: content", for example "user1: hello". Otherwise it
        // falls back to the error text or the JSON.
        return isSuccess() ? getCreatedBy().getUsername() + ": " + getContent() : super.toString();
    }
}
