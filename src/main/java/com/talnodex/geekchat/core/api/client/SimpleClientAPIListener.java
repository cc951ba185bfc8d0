package com.talnodex.geekchat.core.api.client;

import com.talnodex.geekchat.core.api.model.response.Response;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives, on the main thread, the responses of the requests whose tags it subscribed to in
 * init().
 */
public abstract class SimpleClientAPIListener {
    private final Set<String> subscriptions = new HashSet<String>();

    /**
     * init runs from the constructor, before the subclass's field initializers. Subscriptions must
     * be added there.
     */
    public SimpleClientAPIListener() {
        init();
    }

    protected abstract void init();

    protected abstract void onAPIResult(String tag, Response response);

    protected void addSubscription(String tag) {
        subscriptions.add(tag);
    }

    boolean isSubscribed(String tag) {
        return subscriptions.contains(tag);
    }
}
