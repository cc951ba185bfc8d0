/*
 * Fills a BaseListFragment of users with the people from the data context, and names the
 * direct-message-added action as the only one it watches.
 */
package com.talnodex.geekchat.core.ui.fragment.people;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.dao.DataContext;
import com.talnodex.geekchat.core.dao.User;
import com.talnodex.geekchat.core.ui.fragment.core.BaseListFragment;

import java.util.List;

/**
 * The people the user has direct messages with.
 */
public class PeopleTabFragment extends BaseListFragment<User> {
    @Override
    protected List<User> loadItems() {
        return AppDelegate.getDataContext().getPeople();
    }

    @Override
    protected String[] getWatchedActions() {
        // A list with one entry, so other data actions are not named by this fragment.
        return new String[] {DataContext.ACTION_DIRECT_MESSAGE_ADDED};
    }
}
