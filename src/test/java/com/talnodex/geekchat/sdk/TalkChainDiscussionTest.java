/*
 * Tests the SDK calls that open a discussion by an app-chosen alt id and read its figures. Each
 * test starts a session whose Recorder host is kept in a field, so error events can be checked;
 * nextOpened waits for the next started activity and pops it. Opening a discussion creates the
 * group on the server once, with the caller as creator, uploads its image and thumbnail, reuses
 * the group on the next call and fails for an empty name. Without a user, a guest is created
 * first. getDiscussion answers through a listener with either a dictionary or an error message.
 */
package com.talnodex.geekchat.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.ui.activity.DiscussionActivity;

import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a discussion, and reading one. */
@RunWith(RobolectricTestRunner.class)
public class TalkChainDiscussionTest {
    /**
     * Replaced by each startSession call, so it always holds the host of the latest session.
     */
    private TestSupport.Recorder host;

    private TalkChain startSession() throws Exception {
        TalkChain talkChain = TalkChain.newInstance(Robolectric.setupActivity(Activity.class));
        host = new TestSupport.Recorder();
        talkChain.startSession(host);
        TestSupport.waitFor(() -> host.events.contains("ready"));
        return talkChain;
    }

    private static Intent nextOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openDiscussionCreatesTheGroupOnceUploadsItsImageAndOpensIt() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TestSupport.signIn("bob");
        TalkChain talkChain = startSession();
        // The first call must create a group with alt_id level-42 created by the signed-in user,
        // and put both an image and a /thumb entry keyed by the group id on the server.
        talkChain.openDiscussion("level-42", "Level 42", "The boss level", "http://game/42", null);
        Intent opened = nextOpened();
        assertEquals(DiscussionActivity.class.getName(), opened.getComponent().getClassName());
        String id = opened.getStringExtra("_id");
        assertEquals("level-42", TestSupport.server.groups.get(id).get("alt_id").getAsString());
        assertEquals(AppDelegate.getUserManager().getUser().getId(),
                TestSupport.server.groups.get(id).get("created_by").getAsString());
        TestSupport.waitFor(() -> TestSupport.server.images.containsKey(id)
                && TestSupport.server.images.containsKey(id + "/thumb"));

        // Opening the same alt id again must return the same group id without adding a group.
        int groups = TestSupport.server.groups.size();
        talkChain.openDiscussion("level-42", "Level 42", null, null, null);
        assertEquals(id, nextOpened().getStringExtra("_id"));
        assertEquals(groups, TestSupport.server.groups.size());

        // An empty name must report this error as the host's last event.
        talkChain.openDiscussion("level-43", "", null, null, null);
        assertEquals("error:Open discussion error", host.events.get(host.events.size() - 1));
        talkChain.stopSession();
    }

    @Test
    public void openDiscussionWithoutUserCreatesAGuestFirst() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TalkChain talkChain = startSession();
        // The last argument is a URL on the test server's loopback images path. No user is signed
        // in, so a guest must exist once the discussion opens.
        talkChain.openDiscussion("level-7", "Level 7", null, null, "http://127.0.0.1:8480/images/discussion");
        assertEquals(DiscussionActivity.class.getName(), nextOpened().getComponent().getClassName());
        assertTrue(AppDelegate.getUserManager().getUser().isGuest());
        talkChain.stopSession();
    }

    @Test
    public void getDiscussionHandsOverItsFiguresOrTheError() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        TestSupport.signIn("carol");
        TalkChain talkChain = startSession();
        talkChain.openDiscussion("level-9", "Level 9", null, null, null);
        nextOpened();
        // The listener adds answers, possibly from another thread. The test waits for both answers
        // and does not rely on their order.
        List<Object> answers = new CopyOnWriteArrayList<Object>();
        TalkChainDiscussionListener listener = new TalkChainDiscussionListener() {
            @Override
            public void onSuccess(Dictionary<String, Object> discussion) {
                answers.add(discussion);
            }

            @Override
            public void onError(String error) {
                answers.add(error);
            }
        };
        talkChain.getDiscussion("level-9", listener);
        talkChain.getDiscussion("no-such-level", listener);
        TestSupport.waitFor(() -> answers.size() == 2);
        // The dictionary holds the name, member_count 1 and messages_count 0 as integers, and a
        // creation date; the unknown alt id gives the "No group for alt id" message.
        Dictionary<?, ?> figures = (Dictionary<?, ?>) answers.stream().filter(a -> a instanceof Dictionary)
                .findFirst().get();
        assertEquals("Level 9", figures.get("name"));
        assertEquals(1, figures.get("member_count"));
        assertEquals(0, figures.get("messages_count"));
        assertNotNull(figures.get("_create_date"));
        assertTrue(answers.contains("No group for alt id no-such-level"));
        talkChain.stopSession();
    }
}
