package com.sysafen.sdk;

/**
 * The ad SDK's log: debug lines go to logcat.
 */
public final class Log {
  private Log() {
  }

  /**
   * Forwards to android.util.Log at debug level under the given tag.
   */
  public static void d(String tag, String message) {
    android.util.Log.d(tag, message);
  }
}
