// Stand-in for the Oneway ad SDK (not the real SDK): records init; OnewaySdk.noFill makes every Oneway load answer no-fill.
package mobi.oneway.export.Ad;

import android.content.Context;

public class OnewaySdk {

    /** When true, every Oneway load answers no-fill through the listener's error callback. */
    public static boolean noFill;

    private static boolean inited;

    public static void configure(Context context, String publishId) {
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }
}
