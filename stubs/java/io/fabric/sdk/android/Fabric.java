/*
 * Stand-in for the Fabric entry point of the crash-reporting kit, which no registry here serves. It only
 * remembers that it was set up and which kits it was given.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final List<Object> kits = new ArrayList<Object>();
    private static boolean initialized;

    /** Sets the kit up once per process with the given kits. */
    public static synchronized void with(Context context, Object... withKits) {
        kits.addAll(Arrays.asList(withKits));
        initialized = true;
    }

    /** Whether the kit was set up in this process. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
