/*
 * Robolectric tests that run SocketIOService against the shared ChatServer. Before each test, the
 * SDK is reset and two groups are made on the server. Next, a signed-in user whose JSON lists only
 * the first group is stored, and both groups are put in the data context. The service is then
 * started with the connect action and the test waits until the server counts one client in each
 * group. Tests read the service's private sets by reflection, push events with sendToAll and count
 * the broadcasts Robolectric saw.
 */
package com.talnodex.geekchat.core.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson2.JsonParser;
import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.UserManager;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.dao.DataContext;
import com.talnodex.geekchat.core.dao.UserDiscussionGroup;

import java.lang.reflect.Field;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The socket connection and group set, and incoming events. */
@RunWith(RobolectricTestRunner.class)
public class SocketIOServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SocketIOService> service;
    private MainUser user;
    private String g1;
    private String g2;

    /**
     * Creates the group through the REST API and returns the _id the server gave it.
     */
    private static String group(String name) throws Exception {
        return TestSupport.http("POST", "groups", new JSONObject().put("name", name)).getString("_id");
    }

    /**
     * Reads a private Set field of the running service; a renamed field throws
     * NoSuchFieldException.
     */
    private Set<?> set(String name) throws Exception {
        Field field = SocketIOService.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Set<?>) field.get(service.get());
    }

    private void send(String event, String json) throws Exception {
        TestSupport.server.sendToAll(event, JsonParser.parseString(json).getAsJsonObject());
    }

    private long broadcasts(String action) {
        // Counts all broadcasts with that action sent so far in this test.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Before
    public void connect() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        g1 = group("Group one");
        g2 = group("Group two");
        // The stored user's groups array holds only g1, while the data context gets both g1 and
        // g2.
        JSONObject json = TestSupport.signIn("erin").toJSON();
        json.put("groups", new JSONArray().put(new JSONObject().put("_id", g1).put("name", "Group one")));
        user = new MainUser(json);
        AppDelegate.getUserManager().setUser(user);
        AppDelegate.getDataContext().insertUserGroup(new UserDiscussionGroup(g1, "Group one"));
        AppDelegate.getDataContext().insertUserGroup(new UserDiscussionGroup(g2, "Group two"));
        service = Robolectric.buildService(SocketIOService.class, new Intent(app, SocketIOService.class)
                .setAction("com.talnodex.geekchat.intent.action.CONNECT_SOCKET_IO")).create().startCommand(0, 1);
        // Waiting here means every test starts with both groups joined on the server.
        TestSupport.waitFor(() -> TestSupport.server.clientsIn(g1) == 1 && TestSupport.server.clientsIn(g2) == 1);
    }

    @After
    public void stop() {
        // Destroys the service after each test so the next test builds a new one.
        service.destroy();
    }

    @Test
    public void joinsTheUsersGroupsOnceAndListensToOpenedGroups() throws Exception {
        // g1 is in both the user's JSON and the data context but counts once, so the set has two
        // entries.
        assertEquals(2, set("listenedGroups").size());

        String g3 = group("Group three");
        // START_GROUP_CHAT_LISTEN with g3's id joins a group the user is not a member of; each
        // startCommand gets a new start id.
        service.withIntent(new Intent(app, SocketIOService.class).setAction(
                "com.talnodex.geekchat.intent.action.START_GROUP_CHAT_LISTEN").putExtra("data_id", g3)).startCommand(0, 2);
        TestSupport.waitFor(() -> TestSupport.server.clientsIn(g3) == 1);
        // A message posted through REST reaches the service over the socket and is stored under
        // g3.
        TestSupport.http("POST", "groups/" + g3 + "/messages", new JSONObject().put("created_by", "someone")
                .put("content", "hello"));
        TestSupport.waitFor(() -> AppDelegate.getDataContext().getDiscussionMessages(g3).size() == 1);
        assertEquals("hello", AppDelegate.getDataContext().getDiscussionMessages(g3).get(0).getContent());

        // A local group is compared by class too, so one with a listened group's id stays local.
        service.withIntent(new Intent(app, SocketIOService.class).setAction(
                "com.talnodex.geekchat.intent.action.START_GROUP_CHAT_LISTEN").putExtra("data_id", g1)).startCommand(0, 3);
        // The user-changed broadcast makes the service rebuild its groups, and localGroups then
        // settles at two entries.
        app.sendBroadcast(new Intent(UserManager.ACTION_USER_CHANGED));
        TestSupport.waitFor(() -> set("localGroups").size() == 2);

        service.withIntent(new Intent(app, SocketIOService.class).setAction(
                "com.talnodex.geekchat.intent.action.STOP_GROUP_CHAT_LISTEN").putExtra("data_id", g3)).startCommand(0, 4);
        // Stopping g3 empties its room on the server and leaves one entry in localGroups.
        TestSupport.waitFor(() -> TestSupport.server.clientsIn(g3) == 0);
        assertEquals(1, set("localGroups").size());
    }

    @Test
    public void storesIncomingEventsAndKeepsTheUsersState() throws Exception {
        // Three events: a like, a direct message between two other users, and one addressed to
        // erin.
        send("like", "{\"_id\":\"i1\",\"type\":\"like\",\"content_summary\":\"Finn liked your post\"}");
        send("direct", "{\"_id\":\"d1\",\"content\":\"psst\",\"created_by\":{\"_id\":\"x\"},\"recipient\":{\"_id\":\"y\"}}");
        send("direct", "{\"_id\":\"d2\",\"content\":\"hi\",\"created_by\":{\"_id\":\"x\",\"username\":\"finn\"},"
                + "\"recipient\":{\"_id\":\"" + user.getId() + "\"}}");
        // Only the message to erin is stored, so there is one direct-message broadcast, and the
        // like gives one interaction broadcast.
        TestSupport.waitFor(() -> broadcasts(DataContext.ACTION_DIRECT_MESSAGE_ADDED) == 1
                && broadcasts("com.talnodex.geekchat.intent.action.INTERACTION_ADDED") == 1);
        assertEquals("Finn liked your post", AppDelegate.getDataContext().getInteractions().get(0).toString());
        assertEquals(1, AppDelegate.getDataContext().getDirectMessages().size());
        // The like and the stored message make two unread activities, and marking them read brings
        // the count to zero.
        assertEquals(2, AppDelegate.getDataContext().getUnreadActivities());
        AppDelegate.getDataContext().markActivitiesRead();
        assertEquals(0, AppDelegate.getDataContext().getUnreadActivities());

        // Two upgrade events give one upgrade broadcast, checked under the action the constants
        // name.
        send("upgrade", "{}");
        send("upgrade", "{}");
        send("silenced", "{}");
        TestSupport.waitFor(() -> broadcasts("com.talnodex.geekchat.intent.action.USER_SILENCED") == 1);
        assertEquals(1, broadcasts(AppDelegate.getInstance().getConstants().getActionDisplayUpgradeMessage()));
        // A fresh UserManager reads the stored user, which shows that the silenced flag was saved.
        assertTrue(new UserManager(app).getUser().isSilenced());
        assertFalse(user.isBlocked());
        // Signing in as finn makes finn the current user, so the blocked event lands on finn.
        TestSupport.signIn("finn");
        send("blocked", "{}");
        TestSupport.waitFor(() -> broadcasts("com.talnodex.geekchat.intent.action.USER_BLOCKED") == 1);
        assertTrue(new UserManager(app).getUser().isBlocked());
    }
}
