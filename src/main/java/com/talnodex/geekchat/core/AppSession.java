/*
 * Returns the signed-in user from AppDelegate's UserManager; this works only after
 * AppDelegate.initialize.
 */
package com.talnodex.geekchat.core;

import com.talnodex.geekchat.core.api.model.response.MainUser;

public class AppSession {
    private static final AppSession INSTANCE = new AppSession();

    public static AppSession getInstance() {
        return INSTANCE;
    }

    public MainUser getMainUser() {
        return AppDelegate.getUserManager().getUser();
    }
}
