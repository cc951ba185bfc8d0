package com.sysafen.adView;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.IQzone.android.configuration.LoadedParams;

import llc.ufwa.concurrency.Callback;

/**
 * An ad provider: follows the host activity's lifecycle and loads an ad into a holder.
 */
public interface AdView {
  /**
   * Each lifecycle method takes the host activity. The host calls it from its matching callback.
   */
  void onCreate(Activity activity);

  void onDestroy(Activity activity);

  void onStart(Activity activity);

  void onStop(Activity activity);

  void onPause(Activity activity);

  void onResume(Activity activity);

  /**
   * Every callback returns Void, so implementations return null.
   */
  void loadAd(ViewGroup adHolder, Handler uiHandler, Callback<Void, LoadedParams> onComplete,
      Callback<Void, Void> onClick, Callback<Void, Void> onClose, Callback<Void, Boolean> lockPortraitCallback,
      Callback<Void, Boolean> lockLandscapeCallback);
}
