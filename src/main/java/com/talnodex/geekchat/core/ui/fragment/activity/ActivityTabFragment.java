/*
 * Shows the user's activity on two pages that share one list class, told apart by the "direct"
 * argument. Page 0 lists interactions and page 1 lists direct messages, and each page reloads when
 * its own broadcast arrives. Each time the tab resumes, it asks the data context to mark
 * activities read.
 */
package com.talnodex.geekchat.core.ui.fragment.activity;

import android.os.Bundle;
import android.support2.v4.app.Fragment;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.dao.DataContext;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.ui.fragment.TabPageFragment;
import com.talnodex.geekchat.core.ui.fragment.core.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's activity: interactions on the first page, direct messages on the second. Showing it
 * marks them read.
 */
public class ActivityTabFragment extends TabPageFragment {
    @Override
    protected int getPageCount() {
        return 2;
    }

    @Override
    protected Fragment createPage(int index) {
        Bundle args = new Bundle();
        // Only index 1 is the direct messages page; any other index shows interactions.
        args.putBoolean("direct", index == 1);
        return Fragment.instantiate(getActivity(), ActivityListFragment.class.getName(), args);
    }

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();
        // Called from onResume through BaseFragment, so activities are marked read every time the
        // tab comes back, not only the first time.
        AppDelegate.getDataContext().markActivitiesRead();
    }

    public static class ActivityListFragment extends BaseListFragment<Response> {
        private boolean isDirect() {
            return getArguments().getBoolean("direct");
        }

        @Override
        protected List<Response> loadItems() {
            // Copies the data context's list into a new ArrayList, so the adapter's items are a
            // separate list.
            return new ArrayList<Response>(isDirect() ? AppDelegate.getDataContext().getDirectMessages()
                    : AppDelegate.getDataContext().getInteractions());
        }

        @Override
        protected String[] getWatchedActions() {
            // Each page watches only the broadcast that signals a change in its own data.
            return isDirect() ? new String[] {DataContext.ACTION_DIRECT_MESSAGE_ADDED}
                    : new String[] {"com.talnodex.geekchat.intent.action.INTERACTION_ADDED"};
        }
    }
}
