package com.talnodex.geekchat.core.ui.fragment;

/**
 * Opens the app's screens by action code (102 coins, 107 badges, 109 help, 110 terms, 111 a group's
 * discussion, 112 my interests, 113 debug information).
 */
public interface GeekAppNavigator {
    /**
     * A navigator that does nothing, to use in place of null.
     */
    GeekAppNavigator NULL = new GeekAppNavigator() {
        @Override
        public void onShowAppAction(int action, Object result) {
        }
    };

    void onShowAppAction(int action, Object result);
}
