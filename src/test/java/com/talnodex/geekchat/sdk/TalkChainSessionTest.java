package com.talnodex.geekchat.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;

import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Initializing, sessions, the push token and the community flag. */
@RunWith(RobolectricTestRunner.class)
public class TalkChainSessionTest {

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so it is not caught here.
     */
    private static void expectThrows(String message, Runnable call) {
        try {
            call.run();
            fail("no exception");
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void initializeChoosesConstantsAndRejectsBadCalls() throws Exception {
        TestSupport.initialize("YOUR_STAGING_API_KEY");
        Constants constants = AppDelegate.getInstance().getConstants();
        // A staging key selects the staging constants, and the key becomes the community id.
        assertTrue(constants instanceof StagingSDKConstants);
        assertEquals("YOUR_STAGING_API_KEY", constants.getCommunityId());
        expectThrows("TalkChain is already initialized!",
                () -> TalkChain.initialize(RuntimeEnvironment.getApplication(), TestSupport.DEMO_KEY));
        // Context and key are checked before the already-initialized check. They still fail with
        // their own messages after initialization.
        expectThrows("Context is invalid", () -> TalkChain.initialize(null, TestSupport.DEMO_KEY));
        expectThrows("Invalid API Key", () -> TalkChain.initialize(RuntimeEnvironment.getApplication(), ""));
    }

    private TestSupport.Recorder start(TalkChain talkChain) throws Exception {
        TestSupport.Recorder host = new TestSupport.Recorder();
        talkChain.startSession(host);
        // Waits for the first event, whether ready or an error.
        TestSupport.waitFor(() -> !host.events.isEmpty());
        return host;
    }

    @Test
    public void sessionLoadsCommunityAndTellsTheHost() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        assertTrue(AppDelegate.getInstance().getConstants() instanceof SDKConstants);
        TalkChain talkChain = TalkChain.newInstance(Robolectric.setupActivity(Activity.class));
        TestSupport.Recorder host = start(talkChain);
        assertEquals("ready", host.events.get(0));
        // A session holds service bindings until it is stopped.
        assertTrue(AppDelegate.getInstance().getServiceManager().hasBindings());
        talkChain.setGCMRegistrationId("token-1");
        TestSupport.waitFor(() -> host.events.size() > 1);
        // Without a signed-in user, setting the push token is reported as an error.
        assertEquals(Arrays.asList("ready", "error:no user exist!"), host.events);
        talkChain.stopSession();
        assertFalse(AppDelegate.getInstance().getServiceManager().hasBindings());

        // The community is enabled by default.
        assertTrue(TalkChain.isTalkChainCommunityEnabled());
        TalkChain.setTalkChainCommunityEnabled(false);
        assertFalse(TalkChain.isTalkChainCommunityEnabled());
    }

    @Test
    public void userSessionConnectsSocketReportsUnreadAndSendsPushToken() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TestSupport.signIn("alice");
        AppDelegate.getDataContext().insertInteraction(new com.talnodex.geekchat.core.api.model.response.Interaction(
                new org.json.JSONObject("{\"_id\":\"i1\",\"type\":\"like\"}")));
        Activity activity = Robolectric.setupActivity(Activity.class);
        TalkChain talkChain = TalkChain.newInstance(activity);
        TestSupport.Recorder host = start(talkChain);
        TestSupport.waitFor(() -> host.events.size() >= 2);
        // The interaction stored before the session is reported as one unread after ready.
        assertEquals(Arrays.asList("ready", "unread:1"), host.events);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(
                intent -> "com.talnodex.geekchat.intent.action.CONNECT_SOCKET_IO".equals(intent.getAction())));

        talkChain.setGCMRegistrationId("token-2");
        String device = AppDelegate.getUserManager().getUDID();
        TestSupport.waitFor(() -> TestSupport.server.deviceSettings.containsKey(device));
        // The token is stored in the server's settings for this device's UDID.
        assertEquals("token-2", TestSupport.server.deviceSettings.get(device).get("notification_token").getAsString());
        talkChain.stopSession();
    }

    @Test
    public void unknownKeyIsReportedAsInvalidApiKey() throws Exception {
        TestSupport.initialize("unknown-key");
        TalkChain talkChain = TalkChain.newInstance(Robolectric.setupActivity(Activity.class));
        TestSupport.Recorder host = start(talkChain);
        assertEquals(Arrays.asList("error:Invalid API Key"), host.events);
        talkChain.openDiscussion("id", "name", null, null, null);
        // While the key is rejected, the community never loads and calls fail with this error.
        assertEquals("error:Community not yet loaded!", host.events.get(1));
        talkChain.stopSession();
    }

    @Test
    public void offlineStartRestartsWhenTheNetworkIsBack() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored below.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity activity = Robolectric.setupActivity(Activity.class);
        TalkChain talkChain = TalkChain.newInstance(activity);
        TestSupport.Recorder host = start(talkChain);
        assertEquals("error:No network connection!", host.events.get(0));

        shadowOf(manager).setActiveNetworkInfo(online);
        // The connectivity broadcast makes the session start again, so ready comes second.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> host.events.size() > 1);
        assertEquals("ready", host.events.get(1));
        talkChain.stopSession();
    }
}
