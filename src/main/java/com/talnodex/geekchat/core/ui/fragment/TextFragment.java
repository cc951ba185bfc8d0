/*
 * Base for plain text screens. It builds a padded TextView inside a ScrollView and fills it once
 * from getText when the view is created, while BaseFragment supplies the title.
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A titled screen of text.
 */
public abstract class TextFragment extends BaseFragment {
    /**
     * Kept so subclasses can replace the text later; it is null until onCreateView runs.
     */
    protected TextView textView;

    protected abstract CharSequence getText();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(getActivity());
        // Converts 16 dp to pixels: at density 2.0 this gives 32 px, and the cast drops any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getText());
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(textView);
        return scrollView;
    }
}
