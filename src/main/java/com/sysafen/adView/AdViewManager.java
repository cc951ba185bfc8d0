/*
 * Static facade that forwards each activity lifecycle event to the single AdBuddizAdView instance
 * and gates loadAd behind CommandShowAdHandler.canShowAd().
 */
package com.sysafen.adView;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.IQzone.android.configuration.LoadedParams;
import com.sysafen.sdk.showAd.CommandShowAdHandler;

import llc.ufwa.concurrency.Callback;

public class AdViewManager {
  
  /**
   * This must run before loadAd for the provider to be enabled; otherwise m_enabled keeps its
   * default false and every load fails.
   */
  public static void onCreate(Activity activity) {
    
    AdBuddizAdView.getInstance().onCreate(activity);
  }
  
  public static void onDestroy(Activity activity) {
    
    AdBuddizAdView.getInstance().onDestroy(activity);
  }
  
  public static void onStart(Activity activity) {
    
    AdBuddizAdView.getInstance().onStart(activity);
  }
  
  public static void onStop(Activity activity) {
    
    AdBuddizAdView.getInstance().onStop(activity);
  }
  
  public static void onPause(Activity activity) {
    
    AdBuddizAdView.getInstance().onPause(activity);
  }
  
  public static void onResume(Activity activity) {
    
    AdBuddizAdView.getInstance().onResume(activity);
  }
  
  public static void loadAd(ViewGroup adHolder, Handler uiHandler,
      Callback<Void, LoadedParams> onComplete, Callback<Void, Void> onClick,
      Callback<Void, Void> onClose, Callback<Void, Boolean> lockPortraitCallback,
      Callback<Void, Boolean> lockLandscapeCallback) {
    
    // When showing is not allowed, the caller gets an immediate failure on the calling thread, and
    // the provider's stored callbacks and state are left unchanged.
    if (CommandShowAdHandler.canShowAd()) {
      AdBuddizAdView.getInstance().loadAd(adHolder, uiHandler, onComplete, onClick,
          onClose, lockPortraitCallback, lockLandscapeCallback);
    } else {
      onComplete.call(new LoadedParams(false, false, null));
    }
  }
}
