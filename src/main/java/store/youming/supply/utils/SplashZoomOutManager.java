package store.youming.supply.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.splash.SplashAD;

import store.youming.supply.ui.views.ViewUtils;

/**
 * 开屏广告缩放（点睛）管理
 */
public class SplashZoomOutManager {

    /**
     * 缩放动画时长，毫秒
     */
    private static final int ANIMATION_TIME = 300;

    /**
     * 缩小后的比例
     */
    private static final float ZOOM_OUT_SCALE = 0.3f;

    private static SplashZoomOutManager instance;

    private SplashAD splashAD;
    private View splashView;
    private View decorView;

    private SplashZoomOutManager() {
    }

    public static synchronized SplashZoomOutManager getInstance() {
        if (instance == null) {
            instance = new SplashZoomOutManager();
        }
        return instance;
    }

    /**
     * Keeps the GDT ad, the view it rendered into and the splash window's decor view, for a
     * zoom-out that continues in another activity.
     */
    public void setSplashInfo(SplashAD splashAD, View splashView, View decorView) {
        this.splashAD = splashAD;
        this.splashView = splashView;
        this.decorView = decorView;
    }

    /**
     * Moves the splash ad view out of its parent into a new frame over zoomOutContainer and
     * shrinks that frame towards the bottom-right corner. The callback hears the start with the
     * animation time in ms, and the end. The animation runs where the frame stays, so
     * animationContainer is not used apart from it (the one caller passes the same content root
     * for both).
     *
     * @return the frame holding the shrunken ad, for the caller to remove later
     */
    public ViewGroup startZoomOut(View splash, ViewGroup animationContainer, ViewGroup zoomOutContainer,
                                  AnimationCallBack callBack) {
        ViewUtils.removeFromParent(splash);
        FrameLayout zoomOutView = new FrameLayout(splash.getContext());
        zoomOutView.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        zoomOutContainer.addView(zoomOutView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The frame fills the container, so the container's size is the frame's bottom-right.
        zoomOutView.setPivotX(zoomOutContainer.getWidth());
        zoomOutView.setPivotY(zoomOutContainer.getHeight());
        callBack.animationStart(ANIMATION_TIME);
        zoomOutView.animate()
                .scaleX(ZOOM_OUT_SCALE)
                .scaleY(ZOOM_OUT_SCALE)
                .setDuration(ANIMATION_TIME)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        callBack.animationEnd();
                    }
                })
                .start();
        return zoomOutView;
    }

    /**
     * 缩放动画回调
     */
    public interface AnimationCallBack {

        /**
         * @param animationTime 动画时长，毫秒
         */
        void animationStart(int animationTime);

        void animationEnd();
    }
}
