/*
 * Wraps the AdBuddiz class: init sets one fan-out delegate and caches ads, and only the first call
 * does so. Every delegate registered since then receives each callback. The show and hide
 * callbacks also update CommandShowAdHandler's on-screen flag, and hiding clears the postitial
 * flag.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;

import com.purplebrain2.adbuddiz.sdk.AdBuddiz;
import com.purplebrain2.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain2.adbuddiz.sdk.AdBuddizError;
import com.sysafen.sdk.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the AdBuddiz SDK once and fans its single delegate out to every registered one; tracks
 * whether an ad is on screen and whether it is shown as a postitial.
 */
public final class AdBuddizMain {
  private static final String TAG = "FGLSDK::AdBuddizMain";
  /**
   * A copy-on-write list, so a delegate may register or unregister during a callback without
   * breaking the iteration.
   */
  private static final List<AdBuddizDelegate> delegates = new CopyOnWriteArrayList<AdBuddizDelegate>();
  private static boolean initialized;
  private static boolean postitial;

  private static final AdBuddizDelegate fanOut = new AdBuddizDelegate() {
    @Override
    public void didCacheAd() {
      for (AdBuddizDelegate delegate : delegates) {
        delegate.didCacheAd();
      }
    }

    @Override
    public void didShowAd() {
      // Marked on screen before the delegates run, so any of them that asks canShowAd already gets
      // false.
      CommandShowAdHandler.setAdOnScreen(true);
      for (AdBuddizDelegate delegate : delegates) {
        delegate.didShowAd();
      }
    }

    @Override
    public void didFailToShowAd(AdBuddizError error) {
      for (AdBuddizDelegate delegate : delegates) {
        delegate.didFailToShowAd(error);
      }
    }

    @Override
    public void didClick() {
      for (AdBuddizDelegate delegate : delegates) {
        delegate.didClick();
      }
    }

    @Override
    public void didHideAd() {
      // Both flags are cleared before the delegates run, so a delegate may show the next ad from
      // didHideAd.
      CommandShowAdHandler.setAdOnScreen(false);
      postitial = false;
      for (AdBuddizDelegate delegate : delegates) {
        delegate.didHideAd();
      }
    }
  };

  private AdBuddizMain() {
  }

  /**
   * Synchronized together with the flag, so setDelegate and cacheAds run once even if several
   * activities call init.
   */
  public static synchronized void init(Activity activity) {
    if (!initialized) {
      Log.d(TAG, "init");
      AdBuddiz.setDelegate(fanOut);
      AdBuddiz.cacheAds(activity);
      initialized = true;
    }
  }

  /**
   * A delegate already present (by equals) is not added again, so it gets each callback once.
   */
  public static void registerDelegate(AdBuddizDelegate delegate) {
    if (!delegates.contains(delegate)) {
      delegates.add(delegate);
    }
  }

  public static void unregisterDelegate(AdBuddizDelegate delegate) {
    delegates.remove(delegate);
  }

  public static void setAsPostitial(boolean value) {
    postitial = value;
  }
}
