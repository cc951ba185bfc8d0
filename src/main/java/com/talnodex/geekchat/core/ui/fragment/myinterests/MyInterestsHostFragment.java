/*
 * Shows the user's groups from the data context as a single text page under the my-interests
 * title, filling the two hooks that TextFragment declares.
 */
package com.talnodex.geekchat.core.ui.fragment.myinterests;

import android.text.TextUtils;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.ui.fragment.TextFragment;

/**
 * The discussions the user takes part in.
 */
public class MyInterestsHostFragment extends TextFragment {
    @Override
    protected CharSequence getTitle() {
        return getString(R.string.talkchain_title_my_interests);
    }

    @Override
    protected CharSequence getText() {
        // Each group becomes one line through its toString, and an empty group list gives an empty
        // string.
        return TextUtils.join("\n", AppDelegate.getDataContext().getUserGroups());
    }
}
