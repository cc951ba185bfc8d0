/*
 * Tests how the SDK opens the community screens and how the main tab screen behaves, all under
 * Robolectric. Helpers pop the next started activity intent, start an SDK session and wait for its
 * ready event, and find the tab host and the child tab fragments inside MainActivity by fragment
 * tag. The first test follows SplashActivity to MainActivity for a new guest, then for a returning
 * user, then for a blocked one. The other tests check the add tab's gating, the activity tab's
 * badge and reselection, state after recreation, the upgrade dialog, the coins action and creating
 * a discussion from the add tab.
 */
package com.talnodex.geekchat.core.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.ViewGroup;

import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.api.model.response.Interaction;
import com.talnodex.geekchat.core.ui.activity.DiscussionActivity;
import com.talnodex.geekchat.core.ui.activity.MainActivity;
import com.talnodex.geekchat.core.ui.activity.SplashActivity;
import com.talnodex.geekchat.core.ui.fragment.activity.ActivityTabFragment;
import com.talnodex.geekchat.core.ui.widget.FragmentTabHost;
import com.talnodex.geekchat.sdk.SDKConstants;
import com.talnodex.geekchat.sdk.TalkChain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening the community, and the tab screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTabHostFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits until an activity start is queued, then pops it, so each call consumes one intent and
     * a second call sees the next start.
     */
    private Intent opened() throws Exception {
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Creates an SDK instance on a plain Activity and starts a session with a Recorder host; the
     * instance is returned only after the host has recorded "ready".
     */
    private TalkChain session() throws Exception {
        TalkChain talkChain = TalkChain.newInstance(Robolectric.setupActivity(Activity.class));
        TestSupport.Recorder host = new TestSupport.Recorder();
        talkChain.startSession(host);
        TestSupport.waitFor(() -> host.events.contains("ready"));
        return talkChain;
    }

    /**
     * MainTabHostFragment is added with its class name as tag, and the tab host is the view inside
     * it with id android.R.id.tabhost. If no fragment has that tag, getView is called on null and
     * throws.
     */
    private static FragmentTabHost tabs(Activity activity) {
        return (FragmentTabHost) ((MainActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(MainTabHostFragment.class.getName()).getView().findViewById(android.R.id.tabhost);
    }

    /**
     * Tab fragments live in MainTabHostFragment's child fragment manager, each tagged with its own
     * class name.
     */
    private static android.support2.v4.app.Fragment tab(Activity activity, Class<?> tab) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(MainTabHostFragment.class
                .getName()).getChildFragmentManager().findFragmentByTag(tab.getName());
    }

    /**
     * Sends a down and an up at (1,1) with one timestamp. It is used to tap a tab that is already
     * current, which setCurrentTab cannot express.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void communityOpensMainForAUserAndSplashMakesAGuest() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TalkChain talkChain = session();
        talkChain.startTalkChainActivity();
        // With no user signed in, the SDK first opens SplashActivity; setting that up must open
        // MainActivity and leave a guest signed in.
        Intent splash = opened();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());
        assertTrue(AppDelegate.getUserManager().getUser().isGuest());
        // Once a user exists, the SDK opens MainActivity directly.
        talkChain.startTalkChainActivity();
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());

        // A blocked user is sent back through SplashActivity, whose content's first child shows
        // the blocked warning.
        AppDelegate.getUserManager().getUser().block();
        talkChain.startTalkChainActivity();
        Activity blocked = Robolectric.buildActivity(SplashActivity.class, opened()).setup().get();
        assertEquals(app.getString(R.string.talkchain_warning_blocked), ((TextView) ((ViewGroup) blocked
                .findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        talkChain.stopSession();
    }

    @Test
    public void tabsGateTheAddTabFollowTheBadgeAndOpenTheirScreens() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TestSupport.signIn("gina");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentTabHost host = tabs(controller.get());
        // Five tabs; index 2 is the add tab, which is enabled with the default constants.
        assertEquals(5, host.getTabWidget().getTabCount());
        assertTrue(host.getTabWidget().getChildTabViewAt(2).isEnabled());

        // For a silenced user, selecting the add tab must leave tab 0 current and show the
        // silenced warning as a toast.
        AppDelegate.getUserManager().getUser().silence();
        host.setCurrentTab(2);
        assertEquals(0, host.getCurrentTab());
        assertEquals(app.getString(R.string.talkchain_warning_silenced), ShadowToast.getTextOfLatestToast());

        // An inserted interaction plus the INTERACTION_ADDED broadcast must show a badge of 1 on
        // tab 3. Idling the main looper delivers the broadcast. The badge TextView is stored as
        // the tab view's tag.
        AppDelegate.getDataContext().insertInteraction(new Interaction(new JSONObject("{\"_id\":\"i7\"}")));
        app.sendBroadcast(new Intent("com.talnodex.geekchat.intent.action.INTERACTION_ADDED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView badge = (TextView) host.getTabWidget().getChildTabViewAt(3).getTag();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // Opening tab 3 hides its badge; tapping that tab again while it is current moves
        // ActivityTabFragment to page 1.
        host.setCurrentTab(3);
        TestSupport.waitFor(() -> badge.getVisibility() == View.GONE);
        ActivityTabFragment activityTab = (ActivityTabFragment) tab(controller.get(), ActivityTabFragment.class);
        tap(host.getTabWidget().getChildTabViewAt(3));
        assertEquals(1, activityTab.getCurrentPage());

        // The current tab, 3, must survive recreation of the activity.
        controller.recreate();
        assertEquals(3, tabs(controller.get()).getCurrentTab());

        // The upgrade-message broadcast action is taken from the app constants, and receiving it
        // must show an alert dialog.
        app.sendBroadcast(new Intent(AppDelegate.getInstance().getConstants().getActionDisplayUpgradeMessage()));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        MainTabHostFragment fragment = (MainTabHostFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(MainTabHostFragment.class.getName());
        // onShowAppAction with 102 and null extras must put CoinsFragment into the activity's
        // content.
        fragment.onShowAppAction(102, null);
        TestSupport.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof CoinsFragment);
    }

    @Test
    public void addTabIsDisabledWhenTheBuildHasNoNewDiscussions() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        // Re-initialises the app with constants whose isCreateDiscussionEnabled returns false; the
        // add tab at index 2 must then be disabled.
        AppDelegate.getInstance().initialize(app, new SDKConstants(TestSupport.DEMO_KEY) {
            @Override
            public boolean isCreateDiscussionEnabled() {
                return false;
            }
        });
        TestSupport.signIn("hank");
        FragmentTabHost host = tabs(Robolectric.setupActivity(MainActivity.class));
        assertFalse(host.getTabWidget().getChildTabViewAt(2).isEnabled());
    }

    @Test
    public void newDiscussionOpensThePublicGroupAndGoesBackToTheFirstTab() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TestSupport.signIn("ivy");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        FragmentTabHost host = tabs(activity);
        // Selecting the add tab and idling builds NewDiscussionFragment. Its first child is a form
        // with the name field at index 0 and the button at index 1.
        host.setCurrentTab(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LinearLayout form = (LinearLayout) ((ViewGroup) tab(activity, NewDiscussionFragment.class).getView()).getChildAt(0);
        // Clicking with an empty name shows the empty-name warning as a toast.
        form.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.talkchain_warning_empty_discussion_name), ShadowToast.getTextOfLatestToast());
        ((EditText) form.getChildAt(0)).setText("Speedruns");
        ((Button) form.getChildAt(1)).performClick();
        // A named discussion opens DiscussionActivity with the name and the new group id as
        // extras. The group must exist on the test server, and the tab host must return to tab 0.
        Intent discussion = opened();
        assertEquals(DiscussionActivity.class.getName(), discussion.getComponent().getClassName());
        assertEquals("Speedruns", discussion.getStringExtra("name"));
        assertNotNull(TestSupport.server.groups.get(discussion.getStringExtra("_id")));
        assertEquals(0, host.getCurrentTab());
    }
}
