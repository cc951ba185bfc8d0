package com.talnodex.geekchat.sdk;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.Constants;
import com.talnodex.geekchat.core.R;

/**
 * Constants of the chat core inside a host app: the API key is the community id, and the hosts are
 * the string resources a host app overrides.
 */
public class SDKConstants extends Constants {
    private final String apiKey;

    public SDKConstants(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * The resource is read on each call, so a host app's override applies. This needs
     * AppDelegate's context to be set.
     */
    protected String getString(int resId) {
        return AppDelegate.getInstance().getContext().getString(resId);
    }

    @Override
    public String getCommunityId() {
        // The API key doubles as the community id.
        return apiKey;
    }

    @Override
    public String getApiHost() {
        return getString(R.string.talkchain_api_host);
    }

    @Override
    public String getApiSocketHost() {
        return getString(R.string.talkchain_socket_host);
    }

    @Override
    public String getAndroidDeviceType() {
        return "android";
    }

    @Override
    public boolean isCreateDiscussionEnabled() {
        return true;
    }

    @Override
    public boolean isCoinsEnabled() {
        return true;
    }

    @Override
    public boolean isCheckForUpdateEnabled() {
        return true;
    }

    @Override
    public String getActionDisplayUpgradeMessage() {
        return "com.talnodex.geekchat.intent.action.DISPLAY_UPGRADE_MESSAGE";
    }
}
