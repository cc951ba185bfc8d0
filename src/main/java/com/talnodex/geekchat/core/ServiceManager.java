package com.talnodex.geekchat.core;

/**
 * Counts who holds the socket service; AppDelegate keeps it bound while the count is above 0.
 */
public class ServiceManager {
    private int bindings;

    public synchronized void acquireBinding() {
        bindings++;
    }

    /**
     * Never goes below 0: a release with no bindings does nothing.
     */
    public synchronized void releaseBinding() {
        if (bindings > 0) {
            bindings--;
        }
    }

    public synchronized boolean hasBindings() {
        return bindings > 0;
    }
}
