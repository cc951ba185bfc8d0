package com.talnodex.geekchat.sdk;

import java.util.Dictionary;

/**
 * Answer of TalkChain.getDiscussion(): the discussion's figures, or the server's error.
 */
public interface TalkChainDiscussionListener {
    /**
     * Dictionary here is the legacy java.util class, not a Map.
     */
    void onSuccess(Dictionary<String, Object> discussion);

    void onError(String error);
}
