/*
 * Stand-in for the crash-reporting kit (its shrunk name is kept as the code calls it). It keeps the custom keys
 * that a crash report would carry in memory instead of sending them anywhere.
 */
package com.a.a;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 {

    private static final Map<String, String> keys = new ConcurrentHashMap<String, String>();

    /** Sets a custom key of the next crash report. */
    public static void a(String key, String value) {
        keys.put(key, String.valueOf(value));
    }
}
