/*
 * initialize must run before the other helpers. It starts the shared ChatServer on its fixed
 * ports, clears TalkChain's static fields by reflection and initializes the SDK with the given
 * key. http and signIn then reach that server over loopback, waitFor drives the main looper while
 * results arrive, and Recorder turns listener callbacks into strings for assertions.
 */
package com.talnodex.geekchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.sdk.TalkChain;
import com.talnodex.geekchat.sdk.TalkChainListener;

import chatserver.ChatServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the chat server replacement once, resets the SDK's process state and waits on the main looper. */
public final class TestSupport {
    public static final String DEMO_KEY = "talkchain-demo-key";
    /**
     * Static, so it lives for the whole JVM run and later tests reuse the same server and its
     * data.
     */
    public static ChatServer server;

    private TestSupport() {
    }

    /**
     * synchronized so that two callers cannot both see null and start a second server on the same
     * ports.
     */
    public static synchronized void initialize(String apiKey) throws Exception {
        if (server == null) {
            server = new ChatServer(ChatServer.API_PORT, ChatServer.SOCKET_PORT);
            server.start();
        }
        // Boolean fields become false and the rest null, so TalkChain.initialize runs as it does
        // on first use; a renamed field makes getDeclaredField throw NoSuchFieldException.
        for (String name : new String[] {"initialized", "isValidCommunity", "apiKey", "community"}) {
            Field field = TalkChain.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        Field heads = TalkChain.class.getDeclaredField("chatHeadsCount");
        heads.setAccessible(true);
        ((AtomicInteger) heads.get(null)).set(0);
        TalkChain.initialize(RuntimeEnvironment.getApplication(), apiKey);
    }

    /** Calls the server replacement's REST API as another client would. */
    public static JSONObject http(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ChatServer.API_PORT + "/"
                + path).openConnection();
        connection.setRequestMethod(method);
        // Each request carries the demo key, whatever key initialize received.
        connection.setRequestProperty("X-Api-Key", DEMO_KEY);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        // A status of 400 or above reads the error stream, because getInputStream throws for those
        // codes; either body must be a JSON object.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The \A delimiter makes the Scanner return the whole body as one token, and
            // http_status is added so tests can check the code.
            return new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next()).put("http_status", status);
        }
    }

    /** Registers a user on the server and makes it the SDK's current user. */
    public static MainUser signIn(String username) throws Exception {
        // The server's JSON reply becomes the MainUser, so its id and fields are the ones the
        // server assigned.
        MainUser user = new MainUser(http("POST", "users", new JSONObject().put("username", username)));
        AppDelegate.getUserManager().setUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A condition that turns true after three rounds returns in about 30 ms; one that never
        // does fails the assert after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Checked before each idle, so a stuck condition fails the test instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A host's listener that records each callback. */
    public static class Recorder implements TalkChainListener {
        /**
         * A copy-on-write list, so callbacks on any thread can append while the test reads.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();

        @Override
        public void talkChainIsReady() {
            events.add("ready");
        }

        @Override
        public void talkChainError(String error) {
            events.add("error:" + error);
        }

        @Override
        public void talkChainReceivedNotification(int unreadCount) {
            events.add("unread:" + unreadCount);
        }
    }
}
