// Stand-in for the Kuaishou ad SDK (not the real SDK): entry point that records init and hands out the load manager.
package com.kwad.sdk.api;

import android.content.Context;

public class KsAdSDK {

    /** When true, every Kuaishou load answers no-fill through the listener's onError. */
    public static boolean noFill;

    private static boolean inited;
    private static final KsLoadManager loadManager = new KsLoadManager();

    public static boolean init(Context context, SdkConfig config) {
        inited = true;
        return true;
    }

    public static boolean isInited() {
        return inited;
    }

    public static KsLoadManager getLoadManager() {
        return loadManager;
    }
}
