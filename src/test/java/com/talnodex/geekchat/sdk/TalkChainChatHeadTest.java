/*
 * Tests the floating chat bubble and the one-time banner. The bubble is read as the last view
 * added to Robolectric's window manager shadow. The first test checks that the bubble stays up
 * while either of two SDK instances still shows it, that its badge mirrors unread interactions,
 * that clicking it opens MainActivity, and that it refuses to show while the community is
 * disabled. The second test checks that the banner can be shown once and closes from its button.
 */
package com.talnodex.geekchat.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.api.model.response.Interaction;
import com.talnodex.geekchat.core.ui.activity.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The chat bubble and its badge, and the banner. */
@RunWith(RobolectricTestRunner.class)
public class TalkChainChatHeadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the last view added to the window manager, expected to be the bubble; with no views
     * added, get(-1) throws.
     */
    private ViewGroup bubble() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
                .getViews();
        return (ViewGroup) views.get(views.size() - 1);
    }

    @Test
    public void bubbleStaysWhileAnyInstanceShowsItAndOpensTheCommunity() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TestSupport.signIn("mona");
        Activity activity = Robolectric.setupActivity(Activity.class);
        TalkChain first = TalkChain.newInstance(activity);
        TalkChain second = TalkChain.newInstance(activity);
        TestSupport.Recorder host = new TestSupport.Recorder();
        first.startSession(host);
        TestSupport.waitFor(() -> host.events.contains("ready"));

        // Two instances show the bubble and only the first hides it, so the bubble must still be
        // shown.
        first.showChatHead();
        second.showChatHead();
        first.hideChatHead();
        assertTrue(TalkChainChatHead.isShown());
        // The badge is the bubble's second child.
        TextView badge = (TextView) bubble().getChildAt(1);
        // An inserted interaction plus the INTERACTION_ADDED broadcast must report unread:1 to the
        // host and show 1 on the badge; updateNotificationBadge(0) then hides it.
        AppDelegate.getDataContext().insertInteraction(new Interaction(new JSONObject("{\"_id\":\"i3\"}")));
        activity.sendBroadcast(new Intent("com.talnodex.geekchat.intent.action.INTERACTION_ADDED"));
        TestSupport.waitFor(() -> host.events.contains("unread:1"));
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        TalkChainChatHead.updateNotificationBadge(0);
        assertEquals(View.GONE, badge.getVisibility());

        // Clicking the bubble hides it and starts MainActivity; the two later hide calls must not
        // fail.
        bubble().performClick();
        assertFalse(TalkChainChatHead.isShown());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        second.hideChatHead();
        second.hideChatHead();

        // While the community is disabled, showChatHead leaves the bubble hidden and reports this
        // error as the host's last event.
        TalkChain.setTalkChainCommunityEnabled(false);
        first.showChatHead();
        assertFalse(TalkChainChatHead.isShown());
        assertEquals("error:talkchain community is disabled, ignoring showchatbubble",
                host.events.get(host.events.size() - 1));
        first.stopSession();
    }

    @Test
    public void bannerShowsOnceAndOpensTheCommunity() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TalkChain talkChain = TalkChain.newInstance(Robolectric.setupActivity(Activity.class));
        // canShowTalkChainBanner becomes false once the banner has been shown.
        assertTrue(talkChain.canShowTalkChainBanner());
        talkChain.showTalkChainBanner();
        assertFalse(talkChain.canShowTalkChainBanner());
        Intent banner = shadowOf(app).getNextStartedActivity();
        assertEquals(TalkChainBannerActivity.class.getName(), banner.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(TalkChainBannerActivity.class, banner).setup().get();
        // The banner's layout is the content's first child, and its third child is the button that
        // finishes the activity.
        LinearLayout layout = (LinearLayout) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) layout.getChildAt(2)).performClick();
        assertTrue(shown.isFinishing());
    }
}
