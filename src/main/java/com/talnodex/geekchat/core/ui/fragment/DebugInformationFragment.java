/*
 * Shows a diagnostic text made of the SDK version, the device id, the user id, and the community
 * and host settings. It is computed once, when the view is built.
 */
package com.talnodex.geekchat.core.ui.fragment;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.Constants;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.sdk.TalkChain;

public class DebugInformationFragment extends TextFragment {
    @Override
    protected CharSequence getTitle() {
        return getString(R.string.talkchain_title_debug);
    }

    @Override
    protected CharSequence getText() {
        Constants constants = AppDelegate.getInstance().getConstants();
        MainUser user = AppDelegate.getUserManager().getUser();
        // No user may be signed in here, so a dash stands in for the id; the other values are read
        // without checks.
        return "SDK version: " + TalkChain.SDK_VERSION
                + "\nDevice id: " + AppDelegate.getUserManager().getUDID()
                + "\nUser id: " + (user != null ? user.getId() : "-")
                + "\nCommunity id: " + constants.getCommunityId()
                + "\nAPI host: " + constants.getApiHost()
                + "\nSocket host: " + constants.getApiSocketHost();
    }
}
