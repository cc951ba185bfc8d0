/*
 * Drives one discussion screen end to end under Robolectric. It seeds a group with an older
 * message through TestSupport's HTTP helper and opens DiscussionActivity as a signed-in user. It
 * then sends text and image messages through the message field's editor action, pulls older
 * history by over-scrolling the list, and checks how the screen reacts to silencing and to being
 * stopped. The send helper reads the field that the test sets, and each check reads either the
 * list adapter or the messages and images recorded by the test server.
 */
package com.talnodex.geekchat.core.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson2.JsonObject;
import com.talnodex.geekchat.TestSupport;
import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;
import com.talnodex.geekchat.core.picker.ImagePicker;
import com.talnodex.geekchat.core.ui.activity.DiscussionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The chat of a discussion. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the test once the activity is set up; send dereferences it, so calling send any
     * earlier throws a NullPointerException.
     */
    private EditText field;

    /**
     * Fires the field's editor-action listener with IME_ACTION_SEND and no key event, and returns
     * whether the listener handled it. The test expects false for empty text with nothing
     * attached, and true for empty text once an image is attached.
     */
    private boolean send(String text) {
        field.setText(text);
        return shadowOf(field).getOnEditorActionListener().onEditorAction(field, EditorInfo.IME_ACTION_SEND, null);
    }

    /**
     * Newest entry in the server's message list; throws IndexOutOfBoundsException while the list
     * is empty.
     */
    private static JsonObject lastMessage() {
        return TestSupport.server.messages.get(TestSupport.server.messages.size() - 1);
    }

    /**
     * overScrollBy is protected on View, so it is reached by reflection and made accessible. The
     * arguments ask for a deltaY of -20 from scrollY 0, with a maxOverScrollY of 40 and
     * isTouchEvent true. That is an upward pull past the top of the list, which the test uses to
     * load older messages.
     */
    private static void overScroll(ListView list) throws Exception {
        Method overScrollBy = View.class.getDeclaredMethod("overScrollBy", int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, boolean.class);
        overScrollBy.setAccessible(true);
        overScrollBy.invoke(list, 0, -20, 0, 0, 0, 0, 0, 40, true);
    }

    @Test
    public void sendsTextAndImagesLoadsOlderAndListensWhileShown() throws Exception {
        TestSupport.initialize(TestSupport.DEMO_KEY);
        String groupId = TestSupport.http("POST", "groups", new JSONObject().put("name", "Lobby")).getString("_id");
        String leo = TestSupport.http("POST", "users", new JSONObject().put("username", "leo")).getString("_id");
        TestSupport.http("POST", "groups/" + groupId + "/messages", new JSONObject().put("created_by", leo)
                .put("content", "older one"));
        // A short pause so the seeded message's creation time is earlier than that of the messages
        // sent below.
        Thread.sleep(5);
        TestSupport.signIn("kate");
        ActivityController<DiscussionActivity> controller = Robolectric.buildActivity(DiscussionActivity.class,
                new Intent(app, DiscussionActivity.class).putExtra("_id", groupId).putExtra("name", "Lobby")).setup();
        Activity activity = controller.get();
        // Setting up the activity must start a service whose data_id extra is the group id.
        assertEquals(groupId, shadowOf(app).getNextStartedService().getStringExtra("data_id"));
        field = (EditText) activity.findViewById(R.id.message_edittext);
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // Empty text with nothing attached is not handled.
        assertFalse(send(""));
        send("hello");
        // The adapter then holds two items, the seeded message and kate's reply; index 1 is the
        // reply, shown as "username: content".
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("kate: hello", list.getAdapter().getItem(1).toString());
        // Sending also leaves this group as the first of the user's groups in the data context.
        assertEquals("Lobby", AppDelegate.getDataContext().getUserGroups().get(0).getName());

        // A 300x200 PNG in the cache directory plays the picked image; it is delivered to the
        // fragment with request code 7301 and RESULT_OK.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DiscussionFragment fragment = (DiscussionFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        fragment.onActivityResult(7301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The result must leave exactly one file whose name starts with attachment_ in the picker
        // directory.
        assertEquals(1, new File(ImagePicker.directory(app)).list((dir, name) -> name.startsWith("attachment_")).length);
        // With an image pending, empty text is accepted.
        assertTrue(send(""));
        // Three server messages now: the seeded one, hello and the image message. The image
        // message's content is a single space, and both its image and a /thumb entry must reach
        // the server under its id.
        TestSupport.waitFor(() -> TestSupport.server.messages.size() == 3);
        String imageMessage = lastMessage().get("_id").getAsString();
        assertEquals(" ", lastMessage().get("content").getAsString());
        TestSupport.waitFor(() -> TestSupport.server.images.containsKey(imageMessage)
                && TestSupport.server.images.containsKey(imageMessage + "/thumb"));

        // A second attachment is sent together with text; here only the full image keyed by the
        // message id is awaited.
        fragment.onActivityResult(7301, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        send("with picture");
        TestSupport.waitFor(() -> TestSupport.server.messages.size() == 4);
        String textMessage = lastMessage().get("_id").getAsString();
        TestSupport.waitFor(() -> TestSupport.server.images.containsKey(textMessage));

        // After two over-scrolls the adapter must reach five items, with leo's seeded message at
        // index 1.
        overScroll(list);
        overScroll(list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("leo: older one", list.getAdapter().getItem(1).toString());

        // Silencing the user and then cycling pause and resume must disable the message field.
        AppDelegate.getUserManager().getUser().silence();
        controller.pause().resume();
        assertFalse(field.isEnabled());
        // Stopping must start a service with the STOP_GROUP_CHAT_LISTEN action;
        // getNextStartedService pops started service intents in order.
        controller.pause().stop();
        assertEquals("com.talnodex.geekchat.intent.action.STOP_GROUP_CHAT_LISTEN",
                shadowOf(app).getNextStartedService().getAction());
    }
}
