/*
 * Stand-in for the crash-reporting and analytics calls the screens make (the code imported it under several
 * package names; all point here). Keys and logged exceptions are kept in memory and written to the log.
 */
package com.analytics.tracking;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Analytics {

    private static final String TAG = "Analytics";
    private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

    public static void setString(String key, String value) {
        values.put(key, String.valueOf(value));
    }

    public static void setValue(String key, String value) {
        setString(key, value);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }
}
