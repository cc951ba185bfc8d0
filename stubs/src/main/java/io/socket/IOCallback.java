/* Stub: the event callback of the old io.socket client; SocketIO calls it from the served client's thread. */
package io.socket;

import com.google.gson.JsonElement;

public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JsonElement json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, JsonElement... args);

    void onError(SocketIOException socketIOException);
}
