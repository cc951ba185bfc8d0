/*
 * Keeps the signed-in user, the three notification switches and a device id in one private
 * SharedPreferences file. The constructor loads the user and switches into fields. The switch
 * setters change memory only until save() writes them with the user. setUser also saves and
 * broadcasts ACTION_USER_CHANGED.
 */
package com.talnodex.geekchat.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.utils.logs.L;

import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user, the device id and the notification switches in SharedPreferences.
 */
public class UserManager {
    public static final String ACTION_USER_CHANGED = "com.talnodex.geekchat.intent.action.USER_CHANGED";
    private static final String GUEST_PREFIX = "guest_";
    private static final String KEY_USER = "user";
    private static final String KEY_UDID = "udid";
    private static final String KEY_DMS = "notification_status_dms";
    private static final String KEY_GROUPS = "notification_status_groups";
    private static final String KEY_INTERACTIONS = "notification_status_interactions";

    private final Context context;
    private final SharedPreferences prefs;
    private MainUser user;
    private boolean notificationStatusDms;
    private boolean notificationStatusGroups;
    private boolean notificationStatusInteractions;

    /**
     * Each switch defaults to true when absent. A stored user that fails to parse is logged and
     * leaves user null.
     */
    public UserManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("talkchain_user", Context.MODE_PRIVATE);
        notificationStatusDms = prefs.getBoolean(KEY_DMS, true);
        notificationStatusGroups = prefs.getBoolean(KEY_GROUPS, true);
        notificationStatusInteractions = prefs.getBoolean(KEY_INTERACTIONS, true);
        String json = prefs.getString(KEY_USER, null);
        if (json != null) {
            try {
                user = MainUser.PARSER.parse(null, new JSONObject(json), null);
            } catch (JSONException e) {
                L.w(e);
            }
        }
    }

    /**
     * nextInt(900000) gives 0..899999, so the number is 100000..999999 and always six digits; 42
     * gives guest_100042.
     */
    public static String generateGuestUsername() {
        return GUEST_PREFIX + (100000 + new Random().nextInt(900000));
    }

    /**
     * Null gives false.
     */
    public static boolean isGuestUsername(String username) {
        return username != null && username.startsWith(GUEST_PREFIX);
    }

    /**
     * Made once and committed, then read back on later calls. Synchronized so two first calls
     * cannot store two different ids.
     */
    public synchronized String getUDID() {
        String udid = prefs.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }

    public boolean hasUser() {
        return user != null;
    }

    public MainUser getUser() {
        return user;
    }

    /**
     * Passing null clears the stored user too, since save() writes a null string for it.
     */
    public void setUser(MainUser user) {
        this.user = user;
        save();
        context.sendBroadcast(new Intent(ACTION_USER_CHANGED));
    }

    /** Writes the user (with its blocked and silenced state) and the switches. */
    public void save() {
        prefs.edit().putString(KEY_USER, user == null ? null : user.toJSON().toString())
                .putBoolean(KEY_DMS, notificationStatusDms)
                .putBoolean(KEY_GROUPS, notificationStatusGroups)
                .putBoolean(KEY_INTERACTIONS, notificationStatusInteractions).commit();
    }

    public boolean isNotificationStatusDms() {
        return notificationStatusDms;
    }

    /**
     * Not persisted until save() or setUser runs.
     */
    public void setNotificationStatusDms(boolean value) {
        notificationStatusDms = value;
    }

    public boolean isNotificationStatusGroups() {
        return notificationStatusGroups;
    }

    public void setNotificationStatusGroups(boolean value) {
        notificationStatusGroups = value;
    }

    public boolean isNotificationStatusInteractions() {
        return notificationStatusInteractions;
    }

    public void setNotificationStatusInteractions(boolean value) {
        notificationStatusInteractions = value;
    }
}
