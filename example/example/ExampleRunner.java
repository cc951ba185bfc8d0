/*
 * A Robolectric test starts the chat server on its fixed ports and marks the postitial ad switch
 * in the app's meta-data. It then sets up ExampleHostActivity and presses each button in turn.
 * After every press it drains the main looper, prints whether the chat head is shown, and sets up
 * each activity that was started, so the SDK's screens run too. Finally it tears down the host
 * activity and stops the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import chatserver.ChatServer;

import com.talnodex.geekchat.sdk.TalkChainChatHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host app under Robolectric beside the chat server replacement: presses each button, lets
 * the SDK's screens open and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    /**
     * Gives background work, such as API replies posted to the main looper, time to arrive and
     * run: 100 rounds of idle plus 20 ms each is at least 2 seconds.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        ChatServer server = new ChatServer(ChatServer.API_PORT, ChatServer.SOCKET_PORT);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // Set before the activity is built, so anything reading the application meta-data during
        // onCreate already sees the value 1.
        metaData.putInt("fgl.postitial.adbuddiz.enabled", 1);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData =
                metaData;
        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        settle();
        // Starting at 1 skips the ad FrameLayout at index 0.
        for (int i = 1; i < host.get().buttons.getChildCount(); i++) {
            Button button = (Button) host.get().buttons.getChildAt(i);
            System.out.println("-- press " + button.getText());
            button.performClick();
            settle();
            System.out.println("chat bubble shown: " + TalkChainChatHead.isShown());
            // Drains every queued start; activities started by these screens' own setup are picked
            // up by the same loop.
            for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null;) {
                System.out.println("opened: " + opened.getComponent().getShortClassName() + " " + opened.getExtras());
                Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(
                        android.app.Activity.class), opened).setup();
                settle();
            }
        }
        host.pause().stop().destroy();
        server.stop();
    }
}
