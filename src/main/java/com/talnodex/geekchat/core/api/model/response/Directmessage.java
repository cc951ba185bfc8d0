/*
 * A Message that also has a recipient. DataContext stores these and reads their sender and
 * recipient ids.
 */
package com.talnodex.geekchat.core.api.model.response;

import org.json.JSONException;
import org.json.JSONObject;

/** A message from one user to another. */
public class Directmessage extends Message {
    public static final Parser<Directmessage> PARSER = (type, json, metadata) -> new Directmessage(json);

    public Directmessage(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Works whether recipient holds an embedded user object or only the user's id.
     */
    public GuestUser getRecipient() {
        return GuestUser.from(json, "recipient");
    }
}
