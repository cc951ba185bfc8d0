/* Stub: the acknowledge callback of the old io.socket client, kept for the calls the SDK makes. */
package io.socket;

import com.google.gson.JsonElement;

public interface IOAcknowledge {
    void ack(JsonElement... args);
}
