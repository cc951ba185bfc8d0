/*
 * Shows a user's name and a time text built from the account's create date. The user is parsed
 * from the "json" argument anew each time a value is needed.
 */
package com.talnodex.geekchat.core.ui.fragment;

import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile, from the user's bundle.
 */
public class ProfileFragment extends TextFragment {
    private MainUser getUser() {
        try {
            return new MainUser(new JSONObject(getArguments().getString("json")));
        } catch (JSONException e) {
            // Malformed JSON in the arguments surfaces as an unchecked exception rather than as an
            // empty screen.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getUser().getUsername();
    }

    @Override
    protected CharSequence getText() {
        return getUser().getUsername() + "\n" + DateUtils.generateTimeTextForUser(getResources(),
                getUser().getCreateDate());
    }
}
