/*
 * Stand-in for the AdBuddiz ad SDK (an ad service, not rebuilt). Caching makes an ad ready and
 * calls didCacheAd on the main thread; showAd puts a plain placeholder into the holder and calls
 * didShowAd; tapping the placeholder closes it (didHideAd). Only a test's own failNextAd call makes
 * the next ad fail.
 */
package com.purplebrain2.adbuddiz.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdBuddiz {
    private static AdBuddizDelegate delegate;
    private static AdBuddizLogLevel logLevel = AdBuddizLogLevel.Info;
    private static boolean ready;
    private static AdBuddizError nextError;

    private AdBuddiz() {
    }

    public static void setLogLevel(AdBuddizLogLevel level) {
        logLevel = level;
    }

    public static void setDelegate(AdBuddizDelegate adDelegate) {
        delegate = adDelegate;
    }

    public static void cacheAds(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (delegate != null) {
                    delegate.didCacheAd();
                }
            }
        });
    }

    public static boolean isReadyToShowAd(Activity activity) {
        return ready;
    }

    /** For tests: the next showAd fails with the given error. */
    public static void failNextAd(AdBuddizError error) {
        nextError = error;
    }

    public static void showAd(Context context, ViewGroup holder, boolean unused) {
        showAd(context, holder, unused, null);
    }

    public static void showAd(Context context, final ViewGroup holder, boolean unused, String placement) {
        if (nextError != null || !ready) {
            AdBuddizError error = nextError != null ? nextError : AdBuddizError.NO_MORE_AVAILABLE_ADS;
            nextError = null;
            ready = false;
            if (delegate != null) {
                delegate.didFailToShowAd(error);
            }
            return;
        }
        ready = false;
        final TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.removeView(placeholder);
                if (delegate != null) {
                    delegate.didHideAd();
                }
            }
        });
        holder.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (delegate != null) {
            delegate.didShowAd();
        }
    }
}
