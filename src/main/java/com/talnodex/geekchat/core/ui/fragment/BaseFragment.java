/*
 * Gives the chat core's fragments shared behaviour on top of the support Fragment. On each resume
 * it pushes an optional title to the host activity and then calls a refresh hook. Warnings go
 * through the host, which must be a BaseActivity. Subclasses override getTitle, onUpdateUI and
 * onBackPressed rather than repeating lifecycle code.
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support2.v4.app.Fragment;

import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.ui.activity.BaseActivity;
import com.talnodex.geekchat.core.utils.logs.L;

/**
 * Base of the chat core's fragments: title and UI refresh on resume, warnings, back handling and
 * the upgrade dialog.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Casts the host activity, so a host that is not a BaseActivity throws ClassCastException.
     * While the fragment is detached getActivity() is null, so callers must run while attached.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected void showWarning(String message) {
        getBaseActivity().showWarning(message);
    }

    protected void showWarning(int resId) {
        getBaseActivity().showWarning(resId);
    }

    /**
     * Null means the activity title is left alone; onResume checks for it before setting anything.
     */
    protected CharSequence getTitle() {
        return null;
    }

    protected void onUpdateUI() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // getTitle is called twice here, so an override should be cheap and give the same value
        // both times.
        if (getTitle() != null) {
            getActivity().setTitle(getTitle());
        }
        // Runs after the title is set and on every resume, not only the first, so subclasses can
        // refresh state each time the screen returns.
        onUpdateUI();
    }

    /** True when the fragment handled the back press. */
    public boolean onBackPressed() {
        return false;
    }

    protected void showUpgradeDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.talkchain_upgrade_title)
                .setMessage(R.string.talkchain_upgrade_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starting the market link throws a RuntimeException when no installed app
                        // handles that scheme; it is logged so the click does not crash the app.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + getActivity().getPackageName())));
                        } catch (RuntimeException e) {
                            L.e(e);
                        }
                    }
                }).show();
    }
}
