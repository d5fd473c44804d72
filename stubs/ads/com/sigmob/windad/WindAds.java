// Stand-in for the Sigmob ad SDK (not the real SDK): records init; WindAds.noFill makes every Sigmob load answer no-fill.
package com.sigmob.windad;

import android.content.Context;

public class WindAds {

    /** When true, every Sigmob load answers no-fill through the listener's error callback. */
    public static boolean noFill;

    private static final WindAds sharedAds = new WindAds();
    private static boolean inited;

    public static WindAds sharedAds() {
        return sharedAds;
    }

    public static boolean isInited() {
        return inited;
    }

    public boolean startWithOptions(Context context, WindAdOptions options) {
        inited = true;
        return true;
    }
}
