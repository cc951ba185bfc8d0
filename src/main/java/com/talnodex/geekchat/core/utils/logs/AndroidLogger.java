/*
 * Prints each entry to logcat at its priority, adding the stack trace after a newline when an
 * error is given.
 */
package com.talnodex.geekchat.core.utils.logs;

import android.util.Log;

/**
 * Release logger that writes to logcat.
 */
public class AndroidLogger implements L.Logger {
    @Override
    public void log(int priority, String tag, String message, Throwable error) {
        Log.println(priority, tag, error == null ? message : message + '\n' + Log.getStackTraceString(error));
    }
}
