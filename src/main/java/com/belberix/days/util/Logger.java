/*
 * Writes an error-level log entry with the exception's message and stack trace.
 */
package com.belberix.days.util;

import android.util.Log;

public final class Logger {

    public static void logError(String tag, Exception e) {
        Log.e(tag,e.getMessage(),e);
    }
}
