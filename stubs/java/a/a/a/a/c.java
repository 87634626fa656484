/*
 * Stand-in for the crash-reporting kit's entry point (its shrunk name is kept as the code calls it). The kit is
 * not served by any registry here; this one only remembers that it was set up and which kits it was given.
 */
package a.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c {

    private static final List<Object> kits = new ArrayList<Object>();
    private static boolean initialized;

    /** Sets the kit up once per process with the given kits. */
    public static synchronized void a(Context context, Object... withKits) {
        kits.addAll(Arrays.asList(withKits));
        initialized = true;
    }

    /** Whether the kit was set up in this process. */
    public static synchronized boolean j() {
        return initialized;
    }
}
