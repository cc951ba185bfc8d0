/*
 * Hosts one child page at a time in a frame container; subclasses supply the page count and build
 * each page. The current index is kept in a field and saved with the instance state, so the right
 * page returns after recreation. showNextPage wraps past the last page back to index 0.
 */
package com.talnodex.geekchat.core.ui.fragment;

import android.os.Bundle;
import android.support2.v4.app.Fragment;
import android.support2.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnodex.geekchat.core.R;

/**
 * A tab made of pages shown one at a time; the next page after the last is the first.
 */
public abstract class TabPageFragment extends BaseFragment {
    /**
     * Index last passed to showPage; saved under "page".
     */
    private int currentPage;

    protected abstract int getPageCount();

    protected abstract Fragment createPage(int index);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout pages = new FrameLayout(getActivity());
        pages.setId(R.id.talkchain_page_container);
        return pages;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the old page itself, so a new page
        // is created only when the container is empty.
        if (getChildFragmentManager().findFragmentById(R.id.talkchain_page_container) == null) {
            showPage(savedInstanceState != null ? savedInstanceState.getInt("page") : 0, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", currentPage);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void showPage(int index, boolean animate) {
        currentPage = index;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.replace(R.id.talkchain_page_container, createPage(index)).commit();
    }

    public void showNextPage() {
        // Wraps with modulo: with 2 pages, the page after index 1 is (1 + 1) % 2 = 0. A page count
        // of 0 would throw ArithmeticException.
        showPage((currentPage + 1) % getPageCount(), true);
    }
}
