/*
 * Static helpers that open screens reached from several places, using BaseActivity's segue
 * builder.
 */
package com.talnodex.geekchat.core.ui;

import android.app.Activity;
import android.os.Bundle;

import com.talnodex.geekchat.core.ui.activity.BaseActivity;
import com.talnodex.geekchat.core.ui.fragment.ProfileFragment;

/**
 * Opens the app's screens that several places lead to.
 */
public final class ApplicationPager {
    /**
     * Prevents instances; the class has only static helpers.
     */
    private ApplicationPager() {
    }

    /**
     * The activity must be a BaseActivity, or the cast throws. The profile replaces the content
     * fragment with an animation and takes user as its arguments, and back returns to the previous
     * screen.
     */
    public static void openProfile(Activity activity, Bundle user) {
        ((BaseActivity) activity).getSegueBuilderTo(ProfileFragment.class).animate(true).withArgs(user)
                .addToBackStack().segueTo();
    }
}
