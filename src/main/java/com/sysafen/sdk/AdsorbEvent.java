/*
 * Logs each ad impression's type and network as one debug line under a fixed tag.
 */
package com.sysafen.sdk;

/**
 * Ad events reported by the providers.
 */
public final class AdsorbEvent {
  private static final String TAG = "FGLSDK::AdsorbEvent";

  private AdsorbEvent() {
  }

  public static void logImpression(String adType, String network) {
    Log.d(TAG, "impression: " + adType + " from " + network);
  }
}
