/*
 * Every overload funnels into the private log, which forwards to the one static Logger. The
 * overloads without a tag use the default tag, and the Throwable overloads use the error's message
 * as the text.
 */
package com.talnodex.geekchat.core.utils.logs;

import android.util.Log;

/**
 * Static log front: silent until a release logger is set through AppDelegate.setReleaseLogger().
 */
public final class L {
    /**
     * Tag used by the overloads that take no tag.
     */
    private static final String DEFAULT_TAG = "TalkChain";

    public interface Logger {
        void log(int priority, String tag, String message, Throwable error);
    }

    /**
     * Shared by every caller in the process; setLogger(null) turns logging off again.
     */
    private static Logger logger;

    private L() {
    }

    public static void setLogger(Logger releaseLogger) {
        logger = releaseLogger;
    }

    private static void log(int priority, String tag, String message, Throwable error) {
        // This check is why calls before setLogger do nothing instead of throwing.
        if (logger != null) {
            logger.log(priority, tag, message, error);
        }
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void d(String message) {
        d(DEFAULT_TAG, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void w(String tag, Throwable error) {
        // String.valueOf turns a null message into the text "null" rather than passing null to the
        // logger.
        log(Log.WARN, tag, String.valueOf(error.getMessage()), error);
    }

    public static void w(Throwable error) {
        w(DEFAULT_TAG, error);
    }

    public static void e(String tag, Throwable error) {
        log(Log.ERROR, tag, String.valueOf(error.getMessage()), error);
    }

    public static void e(Throwable error) {
        e(DEFAULT_TAG, error);
    }
}
