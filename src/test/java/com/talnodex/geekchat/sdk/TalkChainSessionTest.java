package com.talnodex.geekchat.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 initialize, J2 sessions, J5 push token, J6 community flag. */
@RunWith(RobolectricTestRunner.class)
public class TalkChainSessionTest {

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
        assertTrue(constants instanceof StagingSDKConstants);
        assertEquals("YOUR_STAGING_API_KEY", constants.getCommunityId());
        expectThrows("TalkChain is already initialized!",
                () -> TalkChain.initialize(RuntimeEnvironment.getApplication(), TestSupport.DEMO_KEY));
        expectThrows("Context is invalid", () -> TalkChain.initialize(null, TestSupport.DEMO_KEY));
        expectThrows("Invalid API Key", () -> TalkChain.initialize(RuntimeEnvironment.getApplication(), ""));
    }

    @Test
    public void sessionLoadsCommunityAndTellsTheHost() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        assertTrue(AppDelegate.getInstance().getConstants() instanceof SDKConstants);
        Activity activity = Robolectric.setupActivity(Activity.class);
        TalkChain talkChain = TalkChain.newInstance(activity);
        TestSupport.Recorder host = new TestSupport.Recorder();
        talkChain.startSession(host);
        TestSupport.waitFor(() -> !host.events.isEmpty());
        assertEquals("ready", host.events.get(0));
        talkChain.setGCMRegistrationId("token-1");
        TestSupport.waitFor(() -> host.events.size() > 1);
        assertEquals("error:no user exist!", host.events.get(host.events.size() - 1));
        talkChain.stopSession();
    }
}
