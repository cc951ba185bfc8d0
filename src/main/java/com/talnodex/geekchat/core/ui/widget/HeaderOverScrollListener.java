package com.talnodex.geekchat.core.ui.widget;

/**
 * Asks for more items when the list is pulled past its top, unless a load is running.
 */
public abstract class HeaderOverScrollListener {
    private boolean loading;

    public abstract boolean onLoadMore();

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Over-scrolls during a load are dropped, not queued; the result of onLoadMore is ignored
     * here.
     */
    public void onOverScrollTop() {
        if (!loading) {
            onLoadMore();
        }
    }
}
