// Stand-in for the Tencent GDT ad SDK (not the real SDK): records init; GDTAdSdk.noFill makes every GDT load answer no-fill.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {

    /** When true, every GDT load answers no-fill through the listener's onNoAD or onError. */
    public static boolean noFill;

    private static boolean inited;

    public static void init(Context context, String appId) {
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }
}
