/*
 * Shows one discussion group from the extras it was started with, which are the Group bundle
 * MainActivity sends, and is titled by the group's name. While started, it asks SocketIOService to
 * listen to that group's chat, and it stops listening in onStop. Each start is therefore matched
 * by a stop with the same id and name.
 */
package com.talnodex.geekchat.core.ui.activity;

import android.os.Bundle;

import com.talnodex.geekchat.core.data.SocketIOService;
import com.talnodex.geekchat.core.ui.fragment.DiscussionFragment;

/**
 * One discussion's chat; listens to the group's socket room while shown.
 */
public class DiscussionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        // Runs only on a fresh start. After recreation, the fragment manager restores the
        // fragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            // The intent extras become the fragment's arguments.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    DiscussionFragment.instantiate(this, DiscussionFragment.class.getName(), getIntent().getExtras()))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both values are read from the extras on each call, so start and stop name the same room.
        SocketIOService.Launcher.startListenGroupChat(this, getIntent().getStringExtra("_id"),
                getIntent().getStringExtra("name"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops listening as soon as the activity is no longer visible.
        SocketIOService.Launcher.stopListenGroupChat(this, getIntent().getStringExtra("_id"),
                getIntent().getStringExtra("name"));
    }
}
