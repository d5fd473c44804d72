// Stand-in for the Mintegral ad SDK (not the real SDK): banner size (type, width, height).
package com.mbridge.msdk.out;

public class BannerSize {

    final int type;
    final int width;
    final int height;

    public BannerSize(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
