/*
 * Lists the user's discussion groups from the data context and reloads them when
 * ACTION_USER_DISCUSSION_GROUPS is broadcast. A tap opens the discussion screen with the group's
 * object id and name as extras "_id" and "name", the same keys DiscussionFragment reads from its
 * arguments.
 */
package com.talnodex.geekchat.core.ui.fragment.explore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.dao.DataContext;
import com.talnodex.geekchat.core.dao.UserDiscussionGroup;
import com.talnodex.geekchat.core.ui.activity.DiscussionActivity;
import com.talnodex.geekchat.core.ui.fragment.core.BaseListFragment;

import java.util.List;

/**
 * The user's discussions; a tap opens one.
 */
public class ExploreFragment extends BaseListFragment<UserDiscussionGroup> {
    @Override
    protected List<UserDiscussionGroup> loadItems() {
        return AppDelegate.getDataContext().getUserGroups();
    }

    @Override
    protected String[] getWatchedActions() {
        return new String[] {DataContext.ACTION_USER_DISCUSSION_GROUPS};
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set after super.onViewCreated, which is where mListView and mAdapter are assigned.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserDiscussionGroup group = mAdapter.getItem(position);
                startActivity(new Intent(getActivity(), DiscussionActivity.class).putExtra("_id", group.getObjectId())
                        .putExtra("name", group.getName()));
            }
        });
    }

    /** Scrolls on to the items below the last visible one. */
    public void showNextPage() {
        // Makes the last visible row the first one shown, which moves about one screen down: if
        // rows 0 to 7 are visible, row 7 moves to the top.
        mListView.setSelection(mListView.getLastVisiblePosition());
    }
}
