/*
 * Stand-in for Crashlytics, the crash-reporting kit, which no registry here serves. The custom keys that a crash
 * report would carry and the logged exceptions are kept in memory and written to the log instead of being sent.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

    /** Sets a custom key of the next crash report. */
    public static void setString(String key, String value) {
        values.put(key, String.valueOf(value));
    }

    /**
     * This only writes a warning to the log and keeps nothing, whereas Crashlytics records the
     * exception as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }
}
