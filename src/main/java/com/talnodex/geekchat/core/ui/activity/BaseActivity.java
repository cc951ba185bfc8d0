/*
 * Base of the chat screens. It shows warnings as long toasts and gates actions on the signed-in
 * user's blocked and silenced flags. The fragment in the content view gets the first chance to
 * handle back, and SegueBuilder swaps that fragment. Fragments here and in the subclasses go into
 * android.R.id.content, which is where onBackPressed looks for them.
 */
package com.talnodex.geekchat.core.ui.activity;

import android.os.Bundle;
import android.support2.v4.app.Fragment;
import android.support2.v4.app.FragmentActivity;
import android.support2.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.ui.fragment.BaseFragment;

/**
 * Base of the chat core's screens: warnings, the blocked/silenced gate and fragment segues in the
 * content view.
 */
public class BaseActivity extends FragmentActivity {

    public void showWarning(int resId) {
        showWarning(getString(resId));
    }

    public void showWarning(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** False, with a warning, while the user is blocked or silenced. */
    public boolean canPerformActionWithWarning() {
        MainUser user = AppDelegate.getUserManager().getUser();
        // Blocked is checked first, so a user with both flags sees the blocked warning. With no
        // signed-in user, the action is allowed.
        if (user != null && user.isBlocked()) {
            showWarning(R.string.talkchain_warning_blocked);
            return false;
        }
        if (user != null && user.isSilenced()) {
            showWarning(R.string.talkchain_warning_silenced);
            return false;
        }
        return true;
    }

    /** The content fragment may handle the back press first. */
    @Override
    public void onBackPressed() {
        // The fragment currently in the content view, if any.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Only a BaseFragment can consume the press, by returning true. Any other fragment, or no
        // fragment, gets the default handling.
        if (!(fragment instanceof BaseFragment) || !((BaseFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    public SegueBuilder getSegueBuilderTo(Class<? extends Fragment> fragmentClass) {
        return new SegueBuilder(fragmentClass);
    }

    /** Replaces the content fragment with a new one of the given class. */
    public class SegueBuilder {
        /**
         * The chained setters gather these settings, and segueTo applies them once. The defaults
         * are no animation, no arguments and no back-stack entry.
         */
        private final Class<? extends Fragment> fragmentClass;
        private boolean animate;
        private Bundle args;
        private boolean addToBackStack;

        /**
         * As an inner class, it uses the enclosing activity as context and as the owner of the
         * fragment manager.
         */
        SegueBuilder(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public SegueBuilder animate(boolean animate) {
            this.animate = animate;
            return this;
        }

        public SegueBuilder withArgs(Bundle args) {
            this.args = args;
            return this;
        }

        public SegueBuilder addToBackStack() {
            addToBackStack = true;
            return this;
        }

        public void segueTo() {
            // Creates a new instance on each call, by reflection from the class name, with args as
            // its arguments. The class therefore needs a public no-argument constructor.
            Fragment fragment = Fragment.instantiate(BaseActivity.this, fragmentClass.getName(), args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animate) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            // Tagged with the class name, so findFragmentByTag with that name finds it.
            transaction.replace(android.R.id.content, fragment, fragmentClass.getName());
            if (addToBackStack) {
                // The back-stack entry is also named by the class name; popping it restores the
                // replaced fragment.
                transaction.addToBackStack(fragmentClass.getName());
            }
            // The commit is asynchronous, so the new fragment is not yet in place when segueTo
            // returns.
            transaction.commit();
        }
    }
}
