/*
 * Stub: the old io.socket client API that the SDK calls, handing on to the served
 * io.socket:socket.io-client (websocket transport). org.json payloads become gson JsonElements.
 */
package io.socket;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;
import io.socket.parser.Packet;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;

public class SocketIO {
    private static final int EVENT = 2;

    private String queryString;
    private Socket socket;

    /** The served client opens plain or TLS sockets itself; the context is not needed. */
    public static void setDefaultSSLSocketFactory(SSLContext context) {
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void connect(String url, final IOCallback callback) throws MalformedURLException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        // Reconnection is switched off, so after a dropped link the callback sees onDisconnect and
        // nothing reconnects, unlike the old io.socket client, which tried to reconnect on its
        // own.
        options.reconnection = false;
        options.transports = new String[] {WebSocket.NAME};
        if (queryString != null) {
            options.query = queryString.startsWith("&") ? queryString.substring(1) : queryString;
        }
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        Emitter.Listener onError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object cause = args.length > 0 ? args[0] : null;
                callback.onError(new SocketIOException(String.valueOf(cause),
                        cause instanceof Throwable ? (Throwable) cause : null));
            }
        };
        socket.on(Socket.EVENT_CONNECT_ERROR, onError);
        socket.on(Socket.EVENT_ERROR, onError);
        socket.io().on(Manager.EVENT_PACKET, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Packet<?> packet = (Packet<?>) args[0];
                // Only event packets reach the callback, so its onMessage methods are never called
                // here, unlike the old client, which delivered plain and JSON messages through
                // them.
                if (packet.type != EVENT || !(packet.data instanceof JSONArray)) {
                    return;
                }
                JSONArray data = (JSONArray) packet.data;
                JsonElement[] values = new JsonElement[Math.max(0, data.length() - 1)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = JsonParser.parseString(String.valueOf(data.opt(i + 1)));
                }
                // The acknowledge is always null here, while the old client passed one when the
                // server asked for a reply.
                callback.on(data.optString(0), null, values);
            }
        });
        socket.connect();
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    public void emit(String event, JsonElement... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            try {
                values[i] = new org.json.JSONTokener(args[i].toString()).nextValue();
            } catch (org.json.JSONException e) {
                values[i] = args[i].toString();
            }
        }
        socket.emit(event, values);
    }
}
