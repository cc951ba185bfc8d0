/*
 * Callbacks a host app implements to hear that the SDK is ready, that an error occurred, or the
 * new unread count.
 */
package com.talnodex.geekchat.sdk;

/**
 * What a host app hears from its TalkChain instance.
 */
public interface TalkChainListener {
    /**
     * A do-nothing listener that lets code call these methods without a null check.
     */
    TalkChainListener NULL = new TalkChainListener() {
        @Override
        public void talkChainIsReady() {
        }

        @Override
        public void talkChainError(String error) {
        }

        @Override
        public void talkChainReceivedNotification(int unreadCount) {
        }
    };

    void talkChainIsReady();

    void talkChainError(String error);

    void talkChainReceivedNotification(int unreadCount);
}
