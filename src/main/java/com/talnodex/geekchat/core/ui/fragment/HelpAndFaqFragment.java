/*
 * Shows the help and FAQ text from a string resource, under a title taken from another resource.
 */
package com.talnodex.geekchat.core.ui.fragment;

import com.talnodex.geekchat.core.R;

public class HelpAndFaqFragment extends TextFragment {
    @Override
    protected CharSequence getTitle() {
        return getString(R.string.talkchain_title_help);
    }

    @Override
    protected CharSequence getText() {
        return getString(R.string.talkchain_help_text);
    }
}
