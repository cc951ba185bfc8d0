/*
 * The entry screen, which decides by the signed-in user. A blocked user sees a warning and stays
 * here. A missing user is created as a guest through a PutUser request, and anyone else goes
 * straight to MainActivity. The API listener is registered in onCreate before any request and
 * removed in onDestroy. It subscribes to the PutUser tag and then either stores the new user and
 * moves on, or shows the error.
 */
package com.talnodex.geekchat.core.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.UserManager;
import com.talnodex.geekchat.core.api.client.RequestType;
import com.talnodex.geekchat.core.api.client.SimpleClientAPIListener;
import com.talnodex.geekchat.core.api.model.request.RequestBuilder;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.api.model.response.Response;

import java.util.UUID;

/**
 * Entry for a device without a usable user: creates a guest and opens the community, or tells a
 * blocked user so.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Sent with the PutUser request, and the same tag the listener subscribes to.
     */
    private static final String TAG_PUT_USER = "SplashActivity_PUT_USER";

    private TextView status;

    private final SimpleClientAPIListener apiListener = new SimpleClientAPIListener() {
        @Override
        protected void init() {
            addSubscription(TAG_PUT_USER);
        }

        @Override
        protected void onAPIResult(String tag, Response response) {
            if (response.isSuccess()) {
                // The cast requires the PutUser reply to be parsed as a MainUser.
                AppDelegate.getUserManager().setUser((MainUser) response);
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing keeps back from returning to the splash screen.
                finish();
            } else {
                // A failed reply shows the error kept by setStatus, or the raw JSON if there is
                // none.
                status.setText(response.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        // Registered before any request is sent, so the reply has a listener.
        AppDelegate.getAPIClient().registerListener(apiListener);
        MainUser user = AppDelegate.getUserManager().getUser();
        // Blocked users stop here with a warning; silenced users go on to the main screen.
        if (user != null && user.isBlocked()) {
            status.setText(R.string.talkchain_warning_blocked);
        } else if (user == null) {
            // Builds a fresh guest: a generated username, a random password, and this device's id
            // and type.
            RequestBuilder.UserBuilder builder = RequestBuilder.getUserBuilder();
            builder.setUsername(UserManager.generateGuestUsername());
            builder.setPassword(UUID.randomUUID().toString());
            builder.setDeviceId(AppDelegate.getUserManager().getUDID());
            builder.setDeviceType(AppDelegate.getInstance().getConstants().getAndroidDeviceType());
            AppDelegate.getAPIClient().request(RequestType.PutUser, builder.build(), TAG_PUT_USER);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        AppDelegate.getAPIClient().unregisterListener(apiListener);
        super.onDestroy();
    }
}
