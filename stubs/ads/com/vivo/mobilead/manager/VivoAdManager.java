// Stand-in for the Vivo ad SDK (not the real SDK): records init; VivoAdManager.noFill makes every Vivo load answer no-fill.
package com.vivo.mobilead.manager;

import android.content.Context;

public class VivoAdManager {

    /** When true, every Vivo load answers no-fill through the listener's onAdFailed. */
    public static boolean noFill;

    private static final VivoAdManager instance = new VivoAdManager();
    private static boolean inited;

    public static VivoAdManager getInstance() {
        return instance;
    }

    public static boolean isInited() {
        return inited;
    }

    public void init(Context context, String mediaId) {
        inited = true;
    }
}
