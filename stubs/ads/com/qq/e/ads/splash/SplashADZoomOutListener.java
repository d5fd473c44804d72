// Stand-in for the Tencent GDT ad SDK (not the real SDK): splash callbacks for the zoom-out window.
package com.qq.e.ads.splash;

public interface SplashADZoomOutListener extends SplashADListener {
    void onZoomOut();

    void onZoomOutPlayFinish();

    boolean isSupportZoomOut();
}
