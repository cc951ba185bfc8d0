/*
 * The community home screen. It hosts MainTabHostFragment in the content view and, as a
 * GeekAppNavigator, opens a discussion for a group result.
 */
package com.talnodex.geekchat.core.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talnodex.geekchat.core.api.model.response.Group;
import com.talnodex.geekchat.core.ui.fragment.GeekAppNavigator;
import com.talnodex.geekchat.core.ui.fragment.MainTabHostFragment;

/**
 * The community screen: hosts the tab screen.
 */
public class MainActivity extends BaseActivity implements GeekAppNavigator {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only once; on recreation, the restored fragment with this tag is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainTabHostFragment(), MainTabHostFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public void onShowAppAction(int action, Object result) {
        // Handles only action 111, for which result must be a Group or the cast throws. Other
        // actions do nothing.
        if (action == 111) {
            // The group's bundle (_id, name, json) becomes the extras that DiscussionActivity uses
            // for its title and socket room.
            startActivity(new Intent(this, DiscussionActivity.class).putExtras(((Group) result).toBundle()));
        }
    }
}
