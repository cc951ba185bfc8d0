package com.talnodex.geekchat.core;

/**
 * What one build of the chat core is: its community, where its servers are and which features it
 * has.
 */
public abstract class Constants {
    /**
     * Also sent as the X-Api-Key header of every API request.
     */
    public abstract String getCommunityId();

    public abstract String getApiHost();

    public abstract String getApiSocketHost();

    public abstract String getAndroidDeviceType();

    public abstract boolean isCreateDiscussionEnabled();

    public abstract boolean isCoinsEnabled();

    public abstract boolean isCheckForUpdateEnabled();

    /**
     * Broadcast action sent by AppDelegate.displayUpgradeDialog.
     */
    public abstract String getActionDisplayUpgradeMessage();
}
