package com.talnodex.geekchat.core.utils;

import android.content.Context;

/**
 * The push registration id, kept when the host hands its token to TalkChain.setGCMRegistrationId().
 */
public final class GCMUtils {
    private GCMUtils() {
    }

    public static String getRegistrationId(Context context) {
        // Returns an empty string, not null, until an id has been stored.
        return context.getSharedPreferences("talkchain_gcm", Context.MODE_PRIVATE).getString("registration_id", "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        // apply writes to disk in the background, but the new value can be read back at once.
        context.getSharedPreferences("talkchain_gcm", Context.MODE_PRIVATE).edit().putString("registration_id", registrationId).apply();
    }
}
