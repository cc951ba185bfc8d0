/*
 * Keeps at most one floating bubble in process-wide static fields and adds it to the window
 * manager with the app context. showChatBubble builds it once, and hideChatBubble removes it and
 * drops the view references. The click listener and unread count are stored even while hidden, so
 * a later show applies them. As view code, all calls belong on the main thread.
 */
package com.talnodex.geekchat.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.geekchat.core.AppDelegate;
import com.talnodex.geekchat.core.R;

/**
 * The chat bubble: an icon with an unread badge, floating in its own window over the host app.
 */
public final class TalkChainChatHead {
    /**
     * Non-null exactly while the bubble is attached; isShown and every guard rely on this.
     */
    private static FrameLayout bubble;
    private static TextView badge;
    private static View.OnClickListener clickListener;
    /**
     * Last count given, kept so that a newly built bubble starts with the right badge.
     */
    private static int unreadCount;

    private TalkChainChatHead() {
    }

    private static WindowManager windowManager() {
        return (WindowManager) AppDelegate.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public static void showChatBubble() {
        // A second call while the bubble is shown does nothing, so the window never holds two
        // bubbles.
        if (bubble != null) {
            return;
        }
        Context context = AppDelegate.getInstance().getContext();
        bubble = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.talkchain_chat_head);
        bubble.addView(icon);
        badge = new TextView(context);
        badge.setBackgroundColor(Color.RED);
        badge.setTextColor(Color.WHITE);
        bubble.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        bubble.setOnClickListener(clickListener);
        // Applies the remembered count now that the badge exists; a count of 0 or less hides the
        // badge.
        updateNotificationBadge(unreadCount);

        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY, and older releases use
        // TYPE_PHONE; either type needs the overlay permission. FLAG_NOT_FOCUSABLE leaves key
        // input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager().addView(bubble, params);
    }

    public static void hideChatBubble() {
        if (bubble != null) {
            windowManager().removeView(bubble);
            // Clearing both fields lets the next show build fresh views, and lets badge updates
            // meanwhile only store the count.
            bubble = null;
            badge = null;
        }
    }

    public static boolean isShown() {
        return bubble != null;
    }

    public static void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
        if (bubble != null) {
            bubble.setOnClickListener(listener);
        }
    }

    public static void updateNotificationBadge(int count) {
        unreadCount = count;
        if (badge != null) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
