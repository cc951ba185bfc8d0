/*
 * Wraps the support FragmentTabHost so that one listener can both veto and follow tab switches.
 * Setting the change listener also keeps it as the event listener when it implements
 * OnTabEventListener. setCurrentTab then asks onBeforeTabSet, switches, and calls onTabSet.
 */
package com.talnodex.geekchat.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * Fragment tab host whose listener can refuse a tab before it is set and hears when it was set.
 */
public class FragmentTabHost extends android.support2.v4.app.FragmentTabHost {

    public interface OnTabEventListener extends TabHost.OnTabChangeListener {
        boolean onBeforeTabSet(int index);

        void onTabSet(int index);
    }

    private OnTabEventListener tabEventListener;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
        super.setOnTabChangedListener(listener);
        // Any other listener type clears the field, so a plain change listener never gets the
        // before or after calls.
        tabEventListener = listener instanceof OnTabEventListener ? (OnTabEventListener) listener : null;
    }

    @Override
    public void setCurrentTab(int index) {
        if (tabEventListener != null && !tabEventListener.onBeforeTabSet(index)) {
            return;
        }
        // onTabSet runs after the switch, so the listener already sees the new tab; a vetoed
        // switch skips both the switch and onTabSet.
        super.setCurrentTab(index);
        if (tabEventListener != null) {
            tabEventListener.onTabSet(index);
        }
    }
}
