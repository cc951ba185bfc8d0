/*
 * Extends a guest user with the signed-in user's groups, thumbnail and a status bit field. block
 * and silence set bits in the shared JSON. When this object is the one UserManager holds, they
 * then ask UserManager to save it. BaseActivity and SplashActivity read the same bits to gate
 * actions and entry.
 */
package com.talnodex.geekchat.core.api.model.response;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user; blocking or silencing the current user is saved by the UserManager. */
public class MainUser extends GuestUser {
    public static final Parser<MainUser> PARSER = (type, json, metadata) -> new MainUser(json);
    /**
     * Status bits: 1 means blocked and 2 means silenced. Both may be set at once, as in status 3.
     */
    private static final int STATUS_BLOCKED = 1;
    private static final int STATUS_SILENCED = 2;

    public MainUser(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Builds a fresh list on each call. A missing groups array yields an empty list, and a
     * non-object entry throws IllegalStateException.
     */
    public List<BaseGroup> getGroups() {
        List<BaseGroup> groups = new ArrayList<BaseGroup>();
        JSONArray array = json.optJSONArray("groups");
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                groups.add(new BaseGroup(array.getJSONObject(i)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return groups;
    }

    public boolean isBlocked() {
        return (json.optInt("status") & STATUS_BLOCKED) != 0;
    }

    public boolean isSilenced() {
        return (json.optInt("status") & STATUS_SILENCED) != 0;
    }

    public void block() {
        setStatus(STATUS_BLOCKED);
    }

    public void silence() {
        setStatus(STATUS_SILENCED);
    }

    /**
     * ORs the flag into the stored status, so flags only accumulate. For example, status 2
     * followed by block gives 3, and both isBlocked and isSilenced are then true.
     */
    private void setStatus(int flag) {
        try {
            json.put("status", json.optInt("status") | flag);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // This is an identity check, so another MainUser parsed from equal JSON is updated but not
        // saved.
        if (AppDelegate.getUserManager().getUser() == this) {
            AppDelegate.getUserManager().save();
        }
    }

    public String getThumbImgUrl() {
        return json.optString("thumb_img_url", null);
    }

    /**
     * UserManager decides this from the username alone.
     */
    public boolean isGuest() {
        return UserManager.isGuestUsername(getUsername());
    }
}
