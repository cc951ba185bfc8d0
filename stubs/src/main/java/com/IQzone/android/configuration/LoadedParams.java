/* Stub: what an ad provider reports when it has loaded (or failed to load) an ad. */
package com.IQzone.android.configuration;

import llc.ufwa.concurrency.Callback;

public class LoadedParams {
    private final boolean loaded;
    private final boolean option;
    private final Callback<Void, Void> showCallback;

    public LoadedParams(boolean loaded, boolean option, Callback<Void, Void> showCallback) {
        this.loaded = loaded;
        this.option = option;
        this.showCallback = showCallback;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean getOption() {
        return option;
    }

    public Callback<Void, Void> getShowCallback() {
        return showCallback;
    }

    @Override
    public String toString() {
        return "LoadedParams(loaded=" + loaded + ", option=" + option + ", show=" + (showCallback != null) + ")";
    }
}
