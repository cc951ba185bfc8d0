package com.talnodex.geekchat.core.utils;

import android.content.Context;

/**
 * The push registration id the app's own push registration stored; empty in the SDK, where the
 * host hands its token to TalkChain.setGCMRegistrationId() instead.
 */
public final class GCMUtils {
    private GCMUtils() {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("talkchain_gcm", Context.MODE_PRIVATE).getString("registration_id", "");
    }
}
