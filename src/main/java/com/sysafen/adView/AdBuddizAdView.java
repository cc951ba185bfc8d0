/*
 * Adapts the AdBuddiz interstitial SDK to the AdView lifecycle and load interface through one
 * shared instance. onCreate reads an integer manifest meta-data flag to enable the provider, then
 * initializes the SDK and registers this object as its delegate. loadAd stores the caller's
 * holder, handler and callbacks, then either answers at once from the remembered load state or
 * leaves the request waiting. The later didCacheAd or didFailToShowAd event settles a waiting
 * request. m_loadStateKnown and m_adReceived are shared by these paths under the instance lock,
 * and a successful answer hands back a callback that locks the orientation and shows the ad.
 */
package com.sysafen.adView;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.IQzone.android.configuration.LoadedParams;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.Log;
import com.sysafen.sdk.showAd.AdBuddizMain;
import com.purplebrain2.adbuddiz.sdk.AdBuddiz;
import com.purplebrain2.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain2.adbuddiz.sdk.AdBuddizError;
import com.purplebrain2.adbuddiz.sdk.AdBuddizLogLevel;

import llc.ufwa.concurrency.Callback;

public class AdBuddizAdView implements AdView, AdBuddizDelegate {

  private static final String TAG = "FGLSDK::AdBuddizAdView";

  /**
   * Created on the first getInstance call and reused by every later call.
   */
  static AdBuddizAdView m_instance;

  /**
   * Set only in onCreate from the manifest flag; while false, the delegate is never registered and
   * loadAd reports failure at once.
   */
  boolean m_enabled;

  // Holds the last known load state: we should remember interstitial load failures
  // depending on this flag can change behavior of this AdView provider
  boolean m_loadStateKnown;

  /**
   * Meaningful only while m_loadStateKnown is true: true means the SDK has an ad cached, and false
   * means the last load failed or the cached ad was shown.
   */
  boolean m_adReceived;

  /**
   * These caller-supplied values are replaced on each loadAd and read later by the SDK delegate
   * methods.
   */
  Handler m_uiHandler;
  ViewGroup m_adHolder;
  Callback<Void, Boolean> m_lockPortraitCallback;
  Callback<Void, Boolean> m_lockLandscapeCallback;
  Callback<Void, LoadedParams> m_onComplete;
  Callback<Void, Void> m_onClick;
  Callback<Void, Void> m_onClose;

  /**
   * Used for the readiness check in loadAd, which is skipped while this is null.
   */
  Activity m_adActivity;

  Context m_appContext;

  static boolean m_bAdBuddizInitialized = false;


  public static AdBuddizAdView getInstance() {
    if (m_instance == null) {
      m_instance = new AdBuddizAdView();
    }
    return m_instance;
  }

  @Override
  public void onCreate(Activity activity) {

    Log.d(TAG, "onCreate");

    // The application context outlives the activity and is used later for display metrics and for
    // showing the ad.
    m_appContext = activity.getApplicationContext();
    m_adActivity = activity;

    AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);

    int nEnabled = 0;

    // Any failure here, such as a missing meta-data bundle, leaves nEnabled at 0, so ads stay
    // disabled; a stored value of 1 enables them and 0 disables them.
    try {
      ApplicationInfo app = activity.getPackageManager().getApplicationInfo(
          activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
      nEnabled = app.metaData.getInt("fgl.postitial.adbuddiz.enabled", 0);
    } catch (Exception e) {
    }

    m_enabled = nEnabled != 0;

    if (m_enabled) {

      Log.d(TAG, "initialize postitial ads");
      AdBuddizMain.init(activity);

      AdBuddizMain.registerDelegate(this);

      // Records an ad that is already cached, so the first loadAd can answer immediately.
      if (AdBuddiz.isReadyToShowAd(activity)) {
        Log.d(TAG, "ad already is ready");
        m_loadStateKnown = true;
        m_adReceived = true;
      }

    } else {
      Log.d(TAG, "postitial ads are disabled");
      m_loadStateKnown = false;
      m_adReceived = false;
    }
  }

  @Override
  public void onDestroy(Activity activity) {

    if (m_enabled) {
      AdBuddizMain.unregisterDelegate(this);
    }
    // Only the same activity is cleared, so destroying an older activity after a newer one has
    // started keeps the newer reference.
    if (m_adActivity == activity) {
      m_adActivity = null;
      m_adHolder = null;
    }
  }

  @Override
  public void onStart(Activity activity) {

    m_adActivity = activity;
  }

  @Override
  public void onStop(Activity activity) {
  }

  @Override
  public void onPause(Activity activity) {
  }

  @Override
  public void onResume(Activity activity) {
    m_adActivity = activity;
  }

  @Override
  public void loadAd(ViewGroup adHolder, Handler uiHandler,
      Callback<Void, LoadedParams> onComplete, Callback<Void, Void> onClick,
      Callback<Void, Void> onClose, Callback<Void, Boolean> lockPortraitCallback,
      Callback<Void, Boolean> lockLandscapeCallback) {

    // Callbacks are replaced on every call, so an SDK event that answers a waiting call is reported
    // to the most recent caller.
    synchronized (this) {
      Log.d(TAG, "loadAd (state known: " + m_loadStateKnown + ")");

      m_adHolder = adHolder;
      m_uiHandler = uiHandler;
      m_onComplete = onComplete;
      m_onClick = onClick;
      m_onClose = onClose;
      m_lockPortraitCallback = lockPortraitCallback;
      m_lockLandscapeCallback = lockLandscapeCallback;

      if (m_enabled) {

        // A ready ad in the SDK overrides a remembered failure, so a loadAd that follows a failure
        // can still succeed.
        if (m_adActivity != null && AdBuddiz.isReadyToShowAd(m_adActivity)) {
          Log.d(TAG, "loadAd: mark as received");
          m_loadStateKnown = true;
          m_adReceived = true;
        }

        // There are three outcomes: known and received posts success through the handler, known
        // but not received reports failure synchronously, and unknown returns without calling
        // onComplete, leaving a later SDK event to answer.
        if (m_loadStateKnown) {
          if (m_adReceived) {
            Log.d(TAG, "loadAd: report onAdReceived");

            // Without a handler, holder and completion callback, nothing is reported to the
            // caller.
            if (m_uiHandler != null && m_adHolder != null && m_onComplete != null) {
              m_uiHandler.post(new Runnable() {
                @Override
                public void run() {

                  synchronized (this) {
                    Log.d(TAG, "loadAd: report ad readiness");
                    // The success result carries a callback that the caller invokes when it wants
                    // the ad presented.
                    m_onComplete.call(new LoadedParams(true, false, new Callback<Void, Void>() {
                      @Override
                      public Void call(Void value) {
                        boolean bIsLandscape = false;
                        try {
                          WindowManager windowManager =
                              (WindowManager) m_appContext.getSystemService(Context.WINDOW_SERVICE);
                          Display display = windowManager.getDefaultDisplay();
                          int width = display.getWidth();
                          int height = display.getHeight();
                          // The orientation is inferred from the display size: 1920x1080 is
                          // landscape, while a square 1080x1080 counts as portrait because width
                          // must exceed height.
                          if (width > height) {
                            bIsLandscape = true;
                          } else {
                            bIsLandscape = false;
                          }
                        } catch (Exception ex) {
                          Log.d(TAG, "exception determining orientation: " + ex.toString());
                          ex.printStackTrace();
                        }

                        Log.d(TAG, "ad is presented, landscape: " + bIsLandscape);

                        if (bIsLandscape) {
                          m_lockLandscapeCallback.call(true);
                        } else {
                          m_lockPortraitCallback.call(true);
                        }

                        // Set before showAd so the flag is already in effect when the ad is
                        // displayed.
                        AdBuddizMain.setAsPostitial(true);
                        AdBuddiz.showAd(m_appContext, m_adHolder, false, "Postitial");
                        // The impression is logged right after the show request, not on the
                        // didShowAd event.
                        AdsorbEvent.logImpression("postitial", "adbuddiz");

                        return null;
                      }
                    }));
                  }
                }
              });
            } else {
              Log.d(TAG, "loadAd: no handler or holder set");
            }

          } else {
            Log.d(TAG, "loadAd: report ad failure");
            // Failure is reported synchronously on the calling thread, unlike success, which goes
            // through the handler.
            m_onComplete.call(new LoadedParams(false, false, null));
          }
        } else {
          Log.d(TAG, "loadAd: wait for ad to load");
        }
      } else {
        Log.d(TAG, "loadAd: ads are disabled");
        // A disabled provider answers every load with failure.
        m_onComplete.call(new LoadedParams(false, false, null));
      }
    }
  }

  @Override
  public void didCacheAd() {

    Log.d(TAG, "didCacheAd");

    // The state is recorded even when no callbacks are set yet, so a later loadAd reports the ad
    // immediately. Only a loadAd still waiting is answered here.
    boolean waiting;
    // Reading and setting the state under one lock decides which single event answers a waiting
    // loadAd. For example, loadAd with unknown state returns, the first didCacheAd finds waiting
    // true and posts success, and a second didCacheAd finds waiting false and only records state.
    synchronized (this) {
      waiting = !m_loadStateKnown;
      m_loadStateKnown = true;
      m_adReceived = true;
    }

    if (waiting && m_uiHandler != null && m_adHolder != null && m_onComplete != null) {
      m_uiHandler.post(new Runnable() {
        @Override
        public void run() {

          synchronized (this) {

            // Builds the same presentation callback as the one returned from loadAd.
            m_onComplete.call(new LoadedParams(true, false, new Callback<Void, Void>() {
              @Override
              public Void call(Void value) {
                boolean bIsLandscape = false;
                try {
                  WindowManager windowManager =
                      (WindowManager) m_appContext.getSystemService(Context.WINDOW_SERVICE);
                  Display display = windowManager.getDefaultDisplay();
                  int width = display.getWidth();
                  int height = display.getHeight();
                  if (width > height) {
                    bIsLandscape = true;
                  } else {
                    bIsLandscape = false;
                  }
                } catch (Exception ex) {
                  Log.d(TAG, "exception determining orientation: " + ex.toString());
                  ex.printStackTrace();
                }

                Log.d(TAG, "ad is presented, landscape: " + bIsLandscape);

                if (bIsLandscape) {
                  m_lockLandscapeCallback.call(true);
                } else {
                  m_lockPortraitCallback.call(true);
                }

                AdBuddizMain.setAsPostitial(true);
                AdBuddiz.showAd(m_appContext, m_adHolder, false);
                AdsorbEvent.logImpression("postitial", "adbuddiz");

                return null;
              }
            }));

          }
        }
      });
    } else {
      Log.d(TAG, "no handler or holder set");
    }
  }

  @Override
  public void didClick() {
  }

  @Override
  public void didFailToShowAd(AdBuddizError err) {

    Log.d(TAG, "didFailToShowAd, err=" + err.toString());

    boolean waiting;
    synchronized (this) {
      // Uses the same waiting rule as didCacheAd; the failure is also remembered, so later loadAd
      // calls fail at once unless the SDK reports an ad ready.
      waiting = !m_loadStateKnown;
      m_loadStateKnown = true;
      m_adReceived = false;
    }

    // Called directly on the SDK event's thread, without going through the UI handler.
    if (waiting && m_onComplete != null) {
      m_onComplete.call(new LoadedParams(false, false, null));
    }
  }

  @Override
  public void didShowAd() {
    // The shown ad is used up: loadAd fails until the SDK has another one ready.
    synchronized (this) {
      // m_loadStateKnown is left true, so a later didCacheAd finds nothing waiting and only
      // records the new ad.
      m_adReceived = false;
    }
  }

  @Override
  public void didHideAd() {
  }
}
