package com.sysafen.sdk.showAd;

/**
 * Whether an ad may be shown now: not while another one is on screen.
 */
public final class CommandShowAdHandler {
  private static boolean adOnScreen;

  private CommandShowAdHandler() {
  }

  public static synchronized boolean canShowAd() {
    return !adOnScreen;
  }

  /**
   * Set from AdBuddizMain when AdBuddiz shows or hides an ad.
   */
  static synchronized void setAdOnScreen(boolean onScreen) {
    adOnScreen = onScreen;
  }
}
