/*
 * Robolectric tests of AdViewManager with the AdBuddiz provider switched on or off by an
 * application meta-data flag. start resets the provider singleton, writes the flag, runs the
 * manager's lifecycle hooks and makes a fresh holder. load asks for an ad, and every callback
 * appends to results, so last() reads the newest answer. Idling the main looper runs the work
 * posted to it.
 */
package com.sysafen.adView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.IQzone.android.configuration.LoadedParams;
import com.purplebrain2.adbuddiz.sdk.AdBuddiz;
import com.purplebrain2.adbuddiz.sdk.AdBuddizError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Postitial ads. */
@RunWith(RobolectricTestRunner.class)
public class AdViewManagerTest {
    private final List<Object> results = new CopyOnWriteArrayList<Object>();
    private FrameLayout holder;

    private Activity start(int enabled) {
        // Clears the static instance so that each test builds the provider again from its own
        // meta-data.
        AdBuddizAdView.m_instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Bundle metaData = new Bundle();
        metaData.putInt("fgl.postitial.adbuddiz.enabled", enabled);
        // Writes the flag into the package info Robolectric keeps, so reads of application
        // meta-data see it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        AdViewManager.onCreate(activity);
        AdViewManager.onStart(activity);
        AdViewManager.onResume(activity);
        holder = new FrameLayout(activity);
        return activity;
    }

    private void load() {
        // The params callback records LoadedParams, and the show callbacks record "portrait" or
        // "landscape", so results mixes types and last() suits only a point right after a params
        // answer.
        AdViewManager.loadAd(holder, new Handler(Looper.getMainLooper()), params -> add(params), null, null,
                portrait -> add("portrait"), landscape -> add("landscape"));
    }

    private Void add(Object result) {
        results.add(result);
        return null;
    }

    private LoadedParams last() {
        return (LoadedParams) results.get(results.size() - 1);
    }

    @Test
    public void disabledProviderFailsAtOnce() {
        start(0);
        load();
        // When disabled, the not-loaded answer comes at once, without idling the looper.
        assertFalse(last().isLoaded());
    }

    @Test
    public void enabledProviderWaitsForTheCacheShowsTheAdAndReportsFailures() {
        Activity activity = start(1);
        load();
        // When enabled, no answer comes until the main looper runs.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last().isLoaded());
        // Showing records "portrait" as the second entry and adds one view to the holder.
        last().getShowCallback().call(null);
        assertEquals("portrait", results.get(1));
        assertEquals(1, holder.getChildCount());

        // While an ad is on screen, another load is answered as not loaded at once.
        assertFalse(com.sysafen.sdk.showAd.CommandShowAdHandler.canShowAd());
        load();
        assertFalse(last().isLoaded());
        holder.getChildAt(0).performClick();
        assertEquals(0, holder.getChildCount());

        // The shown ad is used up, and a later cache answers no caller twice.
        load();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(last().isLoaded());
        int answers = results.size();
        AdBuddiz.cacheAds(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(answers, results.size());

        // After a forced network failure, a show still records "portrait", and the next load is
        // refused at once.
        AdBuddiz.failNextAd(AdBuddizError.NO_NETWORK_AVAILABLE);
        load();
        shadowOf(Looper.getMainLooper()).idle();
        last().getShowCallback().call(null);
        assertEquals("portrait", results.get(results.size() - 1));
        load();
        assertFalse(last().isLoaded());
    }
}
