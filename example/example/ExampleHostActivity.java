/*
 * An example host activity builds a column of buttons, one per public TalkChain call plus one that
 * loads an ad, above a FrameLayout that receives the ad. Each button's result is printed to
 * standard output. In onCreate it initializes TalkChain with a key and then creates the instance
 * the buttons use. The TalkChain session follows onStart and onStop, and every lifecycle step is
 * forwarded to AdViewManager. The activity passes itself to newInstance and startSession, and its
 * listener methods print each callback TalkChain makes.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sysafen.adView.AdViewManager;
import com.talnodex.geekchat.sdk.TalkChain;
import com.talnodex.geekchat.sdk.TalkChainDiscussionListener;
import com.talnodex.geekchat.sdk.TalkChainListener;

import java.util.Dictionary;

/**
 * A host app's part: initialize TalkChain, start and stop its session, one button for each public call, and
 * the postitial ad provider's lifecycle and loadAd. What comes back is printed.
 */
public class ExampleHostActivity extends Activity implements TalkChainListener {
    private TalkChain talkChain;
    private FrameLayout adHolder;
    /**
     * Left package-private so ExampleRunner can walk the buttons; index 0 is adHolder, and each
     * button follows in the order button() is called.
     */
    LinearLayout buttons;

    /**
     * Appends a button whose click runs the action, so the on-screen order matches the order of
     * the calls in onCreate.
     */
    private void button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        buttons.addView(button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before newInstance and before any button exists, so every click reaches an
        // initialized TalkChain.
        TalkChain.initialize(getApplicationContext(), "talkchain-demo-key");
        talkChain = TalkChain.newInstance(this);
        AdViewManager.onCreate(this);
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        adHolder = new FrameLayout(this);
        // adHolder is added first, which is why ExampleRunner starts pressing at child 1.
        buttons.addView(adHolder);
        button("openDiscussion", () -> talkChain.openDiscussion("level-1", "Level 1", "The first level",
                "http://example.com/level-1", null));
        button("getDiscussion", () -> talkChain.getDiscussion("level-1", new TalkChainDiscussionListener() {
            @Override
            public void onSuccess(Dictionary<String, Object> discussion) {
                System.out.println("discussion: " + discussion);
            }

            @Override
            public void onError(String error) {
                System.out.println("discussion error: " + error);
            }
        }));
        button("showChatHead", () -> talkChain.showChatHead());
        button("hideChatHead", () -> talkChain.hideChatHead());
        button("showTalkChainBanner", () -> talkChain.showTalkChainBanner());
        button("startTalkChainActivity", () -> talkChain.startTalkChainActivity());
        button("setGCMRegistrationId", () -> talkChain.setGCMRegistrationId("example-push-token"));
        // The completion callback prints the params, and only for a loaded ad invokes the show
        // callback and prints how many views adHolder then holds. The click and close callbacks
        // are null, and both orientation locks return null.
        button("loadAd", () -> AdViewManager.loadAd(adHolder, new Handler(), params -> {
            System.out.println("ad: " + params);
            if (params.isLoaded()) {
                params.getShowCallback().call(null);
                System.out.println("ad holder views: " + adHolder.getChildCount());
            }
            // Returns null because the callback's result type is Void.
            return null;
        }, null, null, portrait -> null, landscape -> null));
        setContentView(buttons);
    }

    @Override
    protected void onStart() {
        super.onStart();
        talkChain.startSession(this);
        AdViewManager.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdViewManager.onResume(this);
    }

    /**
     * AdViewManager hears of pause, stop and destroy before super, and of create, start and resume
     * after super.
     */
    @Override
    protected void onPause() {
        AdViewManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        talkChain.stopSession();
        AdViewManager.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AdViewManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void talkChainIsReady() {
        System.out.println("listener: talkChainIsReady");
    }

    @Override
    public void talkChainError(String error) {
        System.out.println("listener: talkChainError " + error);
    }

    @Override
    public void talkChainReceivedNotification(int unreadCount) {
        System.out.println("listener: talkChainReceivedNotification " + unreadCount);
    }
}
