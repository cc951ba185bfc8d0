/*
 * Builds its whole screen in code, with no layout file: a padded vertical layout holding the text
 * and two buttons. The open button starts the chat screen and then finishes this activity.
 */
package com.talnodex.geekchat.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.geekchat.core.R;

/**
 * Invites the user into the community: one button opens it, the other closes the banner.
 */
public class TalkChainBannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 the padding is 32 px, and the int cast truncates
        // fractions.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setText(R.string.talkchain_banner_text);
        layout.addView(text);

        Button open = new Button(this);
        open.setText(R.string.talkchain_banner_open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new TalkChain instance is made for this activity only to start the chat
                // screen.
                TalkChain.newInstance(TalkChainBannerActivity.this).startTalkChainActivity();
                // Finishing after the start removes the banner from the back stack, so back from
                // the chat does not return to it.
                finish();
            }
        });
        layout.addView(open);

        Button close = new Button(this);
        close.setText(R.string.talkchain_banner_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
