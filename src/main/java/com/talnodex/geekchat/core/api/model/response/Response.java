/*
 * Base of the models. It holds the JSON it was built from, plus request details that the caller
 * sets afterwards: request type, HTTP-style status, error message and metadata bundle. Subclasses
 * read their fields straight from the protected json. Most of them expose a PARSER of the Parser
 * shape, so lists and the local store can build any model the same way. A model that never gets a
 * status counts as a success.
 */
package com.talnodex.geekchat.core.api.model.response;

import android.os.Bundle;

import com.talnodex.geekchat.core.api.client.RequestType;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply of the chat core's API, or an object of its socket events and local store. It keeps its
 * JSON; models read their fields from it.
 */
public class Response {
    public static final Parser<Response> PARSER = (type, json, metadata) -> new Response(json);

    /**
     * ResponseList items and DataContext rows are parsed with null type and null metadata.
     */
    public interface Parser<T extends Response> {
        T parse(RequestType type, JSONObject json, Bundle metadata) throws JSONException;
    }

    /**
     * Shared and mutable: the getters read it, and MainUser writes its status into it.
     */
    protected final JSONObject json;
    /**
     * These request details are set by the caller after construction and stay null until then.
     */
    private RequestType requestType;
    /**
     * Defaults to 200, so a model built from JSON counts as a success until setStatus says
     * otherwise.
     */
    private int status = 200;
    private String error;
    private Bundle requestMetadata;

    /**
     * Rejects null JSON with JSONException; this is the only case in which the constructor throws.
     */
    public Response(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("No JSON object");
        }
        this.json = json;
    }

    public void setStatus(int status, String message) {
        this.status = status;
        // The message is kept only for a non-2xx status. For example, setStatus(404, "Not found")
        // makes toString return "Not found", while a later setStatus(201, ...) clears it.
        error = isSuccess() ? null : message;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    /**
     * True only for status -1.
     */
    public boolean hasNoConnection() {
        return status == -1;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public Bundle getRequestMetadata() {
        return requestMetadata;
    }

    public void setRequestMetadata(Bundle requestMetadata) {
        this.requestMetadata = requestMetadata;
    }

    public String getId() {
        return json.optString("_id", null);
    }

    public String getName() {
        return json.optString("name");
    }

    /**
     * Falls back to the epoch when absent. DataContext stores getTime() of this value as
     * create_date and sorts by it.
     */
    public Date getCreateDate() {
        return new Date(json.optLong("_create_date"));
    }

    /**
     * Returns the same object, not a copy, so changes made through it write into this model.
     */
    public JSONObject toJSON() {
        return json;
    }

    /**
     * DiscussionActivity reads the _id and name keys from these extras.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("_id", getId());
        bundle.putString("name", getName());
        bundle.putString("json", json.toString());
        return bundle;
    }

    @Override
    public String toString() {
        // The error text takes precedence over the JSON, but only a non-2xx setStatus sets it.
        return error != null ? error : json.toString();
    }
}
