/*
 * Shows the signed-in user's coin total as text. On create it registers an API listener and
 * requests the user's swags, using the user's id as the path id. Until the answer arrives the text
 * is a placeholder; the listener then replaces it with describe's result, or with the error text
 * on failure. The listener stays registered from onCreate to onDestroy, so an answer can arrive
 * while no view exists. describe is the hook a subclass overrides to present the same swag list
 * differently.
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.os.Bundle;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.api.client.RequestType;
import com.talnodex.geekchat.core.api.client.SimpleClientAPIListener;
import com.talnodex.geekchat.core.api.model.request.APIRequest;
import com.talnodex.geekchat.core.api.model.request.RequestBuilder;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.api.model.response.ResponseList;
import com.talnodex.geekchat.core.api.model.response.UserSwagContent;

/**
 * The user's coins, from the user's swags.
 */
public class CoinsFragment extends TextFragment {
    /**
     * Swag type counted as coins; it is protected so BadgesFragment can exclude the same type.
     */
    protected static final int COINS_TYPE = 2;
    private static final String TAG_GET_USER_SWAGS = "CoinsFragment_GET_USER_SWAGS";

    /**
     * Subscribes to this screen's own tag, so the answer to the request sent in onCreate reaches
     * onAPIResult.
     */
    private final SimpleClientAPIListener apiListener = new SimpleClientAPIListener() {
        @Override
        protected void init() {
            addSubscription(TAG_GET_USER_SWAGS);
        }

        @Override
        protected void onAPIResult(String requestTag, Response response) {
            // The request outlives the view, so the text view may be missing or not yet created
            // when the answer comes back.
            if (textView != null) {
                textView.setText(response.isSuccess() ? describe((ResponseList<UserSwagContent>) response)
                        : response.toString());
            }
        }
    };

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.talkchain_title_coins);
    }

    @Override
    protected CharSequence getText() {
        return "…";
    }

    /**
     * Adds up the quantities of swags of type COINS_TYPE and ignores the rest. For example, coin
     * swags with quantities 5 and 3 plus one badge give 8; an empty list gives 0.
     */
    protected CharSequence describe(ResponseList<UserSwagContent> userSwags) {
        int coins = 0;
        for (UserSwagContent userSwag : userSwags) {
            if (userSwag.getSwag().getType() == COINS_TYPE) {
                coins += userSwag.getQuantity();
            }
        }
        return getString(R.string.talkchain_coins_quantity, coins);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the request is sent so the answer cannot arrive unheard.
        AppDelegate.getAPIClient().registerListener(apiListener);
        APIRequest.Builder builder = RequestBuilder.getBuilder();
        // Assumes a signed-in user, since the user's id is the path id of the swag request.
        builder.setPathIds(AppDelegate.getUserManager().getUser().getId());
        AppDelegate.getAPIClient().request(RequestType.GetUserSwags, builder.build(), TAG_GET_USER_SWAGS);
    }

    @Override
    public void onDestroy() {
        AppDelegate.getAPIClient().unregisterListener(apiListener);
        super.onDestroy();
    }
}
