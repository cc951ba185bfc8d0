/*
 * Shows the terms of use text under its own title, both read from string resources.
 */
package com.talnodex.geekchat.core.ui.fragment;

import com.talnodex.geekchat.core.R;

public class TermsOfUseFragment extends TextFragment {
    @Override
    protected CharSequence getTitle() {
        return getString(R.string.talkchain_title_terms);
    }

    @Override
    protected CharSequence getText() {
        return getString(R.string.talkchain_terms_text);
    }
}
