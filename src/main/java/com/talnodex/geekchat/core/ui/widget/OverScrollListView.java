/*
 * Passes downward drags at the top of the list to a HeaderOverScrollListener while keeping the
 * normal ListView over-scroll.
 */
package com.talnodex.geekchat.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that tells its listener when it is over-scrolled past the top.
 */
public class OverScrollListView extends ListView {
    private HeaderOverScrollListener listener;

    public OverScrollListView(Context context) {
        super(context);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnOverScrollListener(HeaderOverScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A negative deltaY at scrollY zero or less means a drag further past the top. The check
        // runs on every call, so one long drag can fire the listener many times.
        if (deltaY < 0 && scrollY <= 0 && listener != null) {
            listener.onOverScrollTop();
        }
        // The super call always runs, so the platform edge effect and its return value stay
        // unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }
}
