/*
 * Tests the More tab of MainActivity, which is reached by selecting tab 4 and idling the main
 * looper. The first test signs in a user and starts an SDK session with a GCM registration id, so
 * device settings reach the server. It then checks the user card, the coin the user is given, that
 * switching off direct-message notifications is stored locally and sent with the other settings,
 * and the rows that open coins, the profile and a SENDTO intent. The second test checks the guest
 * card and both answers of the disable-community dialog.
 */
package com.talnodex.geekchat.core.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.UserManager;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.ui.activity.MainActivity;
import com.talnodex.geekchat.core.ui.widget.FragmentTabHost;
import com.talnodex.geekchat.sdk.TalkChain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openMoreTab; click dereferences it, so openMoreTab must run first.
     */
    private MainActivity activity;

    /**
     * Index 4 is the More tab; idling lets its fragment be created before any of its views are
     * looked up.
     */
    private void openMoreTab() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper after the click, so work posted by the click has run before the
     * assertions.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheUserSavesSwitchesAndGivesCoinsToAUserWithout() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        MainUser user = TestSupport.signIn("jack");
        TestSupport.Recorder host = new TestSupport.Recorder();
        TalkChain talkChain = TalkChain.newInstance(Robolectric.setupActivity(Activity.class));
        talkChain.startSession(host);
        TestSupport.waitFor(() -> host.events.contains("ready"));
        // Setting a registration id must lead to device settings keyed by this device's UDID on
        // the server; the test waits for them before opening the tab.
        talkChain.setGCMRegistrationId("x");
        String device = AppDelegate.getUserManager().getUDID();
        TestSupport.waitFor(() -> TestSupport.server.deviceSettings.containsKey(device));
        openMoreTab();
        assertEquals("jack", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_user_status)).getText().toString().startsWith("Member since"));

        // A user with no coins is given one: the server must record a user swag whose swag id is
        // swag-coin.
        TestSupport.waitFor(() -> TestSupport.server.userSwags.containsKey(user.getId()));
        List<com.google.gson2.JsonObject> coins = TestSupport.server.userSwags.get(user.getId());
        assertEquals("swag-coin", coins.get(0).getAsJsonObject("swag").get("_id").getAsString());

        ((Switch) activity.findViewById(R.id.switch_direct_messages)).setChecked(false);
        // A fresh UserManager reads false, so unchecking the switch persisted the value. The
        // settings sent to the server carry notification_status_dms 0, keep token x and keep
        // groups at 1.
        assertFalse(new UserManager(app).isNotificationStatusDms());
        TestSupport.waitFor(() -> TestSupport.server.deviceSettings.get(device).has("notification_status_dms"));
        assertEquals(0, TestSupport.server.deviceSettings.get(device).get("notification_status_dms").getAsInt());
        assertEquals("x", TestSupport.server.deviceSettings.get(device).get("notification_token").getAsString());
        assertEquals(1, TestSupport.server.deviceSettings.get(device).get("notification_status_groups").getAsInt());

        // Each row replaces the content with its screen; popping the back stack restores the tabs
        // before the next click.
        click(R.id.more_row_coin);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CoinsFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(R.id.more_user_info_container);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ProfileFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(R.id.more_submit_support_ticket);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        talkChain.stopSession();
    }

    @Test
    public void guestCardAndDisableCommunityDialog() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        // A generated guest username makes the user card show the guest label instead of a name.
        TestSupport.signIn(UserManager.generateGuestUsername());
        openMoreTab();
        assertEquals(app.getString(R.string.talkchain_guest_user),
                ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());

        // The negative answer must leave the community enabled; the positive answer disables it
        // and shows a confirmation toast.
        click(R.id.more_disable_community);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TalkChain.isTalkChainCommunityEnabled());
        click(R.id.more_disable_community);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TalkChain.isTalkChainCommunityEnabled());
        assertEquals(app.getString(R.string.talkchain_message_community_disabled), ShadowToast.getTextOfLatestToast());
    }
}
