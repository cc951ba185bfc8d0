/*
 * Runs each API call on a cached thread pool and builds the URL from the host, the type's path and
 * the encoded path ids. GET parameters go into the query; other methods send them as a JSON body.
 * The reply is parsed by the type's parser, and the result is posted to the main thread. There it
 * reaches every registered listener subscribed to the call's tag. Failures also come back as a
 * Response, with a status instead of an exception.
 */
package com.talnodex.geekchat.core.api.client;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talnodex.geekchat.core.Constants;
import com.talnodex.geekchat.core.UserManager;
import com.talnodex.geekchat.core.api.model.request.APIRequest;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.utils.AppUtils;
import com.talnodex.geekchat.core.utils.logs.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs API requests off the main thread and hands each parsed response, with the request's
 * metadata, to the listeners subscribed to its tag on the main thread.
 */
public class APIClient {
    private final Constants constants;
    private final UserManager userManager;
    /**
     * Each request gets its own pooled thread, so replies can arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may unregister itself inside onAPIResult, as AppDelegate's
     * does.
     */
    private final List<SimpleClientAPIListener> listeners = new CopyOnWriteArrayList<SimpleClientAPIListener>();

    public APIClient(Constants constants, UserManager userManager) {
        this.constants = constants;
        this.userManager = userManager;
    }

    public void registerListener(SimpleClientAPIListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(SimpleClientAPIListener listener) {
        listeners.remove(listener);
    }

    /**
     * Setting the type and metadata on the response comes before the post, so listeners on the
     * main thread always see them.
     */
    public void request(final RequestType type, final APIRequest request, final String tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = execute(type, request);
                response.setRequestType(type);
                response.setRequestMetadata(request.getMetadata());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SimpleClientAPIListener listener : listeners) {
                            if (listener.isSubscribed(tag)) {
                                listener.onAPIResult(tag, response);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Path ids are URI-encoded first, so GetAltGroup with id "a b" yields alt_groups/a%20b. The
     * path is appended directly to getApiHost(), so the host has to end with a separator.
     */
    private Response execute(RequestType type, APIRequest request) {
        Object[] ids = new Object[request.getPathIds().length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Uri.encode(request.getPathIds()[i]);
        }
        Uri.Builder uri = Uri.parse(constants.getApiHost() + String.format(type.path, ids)).buildUpon();
        // Decides whether parameters form the JSON body or the query string.
        boolean hasBody = !type.method.equals("GET");
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
                if (hasBody) {
                    // For a null value JSONObject.put removes the key, so the field is left out of
                    // the body.
                    body.put(param.getKey(), param.getValue());
                } else {
                    // String.valueOf turns every value into text, so setBefore(12345) becomes
                    // before=12345.
                    uri.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            int status;
            String text;
            try {
                connection.setRequestMethod(type.method);
                connection.setRequestProperty("X-Api-Key", constants.getCommunityId());
                connection.setRequestProperty("X-Device-Id", userManager.getUDID());
                connection.setRequestProperty("Content-Type", "application/json");
                if (hasBody) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                }
                status = connection.getResponseCode();
                // Statuses of 400 and up are read from the error stream. A null stream reads as an
                // empty string.
                text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            } finally {
                connection.disconnect();
            }
            // A body that does not start with { is parsed as an empty object, so the parser still
            // runs.
            JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            Response response = type.parser.parse(type, json, request.getMetadata());
            // The reply's message field becomes the status message, else "HTTP " and the code, as
            // in "HTTP 404".
            response.setStatus(status, json.optString("message", "HTTP " + status));
            return response;
        } catch (IOException e) {
            L.w(e);
            // Status -1 marks a transport failure and status 0 a reply that could not be parsed.
            return failure(type, request, -1, "No connection: " + e.getMessage());
        } catch (JSONException e) {
            L.w(e);
            return failure(type, request, 0, "Bad reply: " + e.getMessage());
        }
    }

    /**
     * Builds the type's model from an empty object. A parser that rejects even that turns into an
     * unchecked exception.
     */
    private static Response failure(RequestType type, APIRequest request, int status, String message) {
        try {
            Response response = type.parser.parse(type, new JSONObject(), request.getMetadata());
            response.setStatus(status, message);
            return response;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppUtils.copy(in, out);
        return out.toString("UTF-8");
    }
}
