/*
 * Detaches a view from its current parent so that it can be added to another container.
 */
package store.youming.supply.ui.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * View 工具类
 */
public class ViewUtils {

    /**
     * 从父布局中移除；view 为 null 或没有父布局时不做处理
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
