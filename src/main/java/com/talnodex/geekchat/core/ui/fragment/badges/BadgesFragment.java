/*
 * Reuses the coin screen's request and listener, but lists the names of swags whose type is not
 * COINS_TYPE, one per line.
 */
package com.talnodex.geekchat.core.ui.fragment.badges;

import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.api.model.response.ResponseList;
import com.talnodex.geekchat.core.api.model.response.UserSwagContent;
import com.talnodex.geekchat.core.ui.fragment.CoinsFragment;

/**
 * The user's swags other than coins.
 */
public class BadgesFragment extends CoinsFragment {
    @Override
    protected CharSequence getTitle() {
        return getString(R.string.talkchain_title_badges);
    }

    @Override
    protected CharSequence describe(ResponseList<UserSwagContent> userSwags) {
        StringBuilder badges = new StringBuilder();
        for (UserSwagContent userSwag : userSwags) {
            if (userSwag.getSwag().getType() != COINS_TYPE) {
                badges.append(userSwag.getSwag().getName()).append('\n');
            }
        }
        // Every name is followed by a newline, so the text ends with a line break; with no badges
        // the text is empty.
        return badges;
    }
}
