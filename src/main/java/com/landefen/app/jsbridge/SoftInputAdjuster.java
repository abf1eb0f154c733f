/*
 * Resizes the activity's first content child as the soft keyboard shows or hides. addListener
 * finds the child of android.R.id.content, keeps its FrameLayout params and registers a
 * global-layout listener. On each layout pass, possiblyResizeContent compares the visible window
 * height with the root view's height and sets the child's height. removeListener unregisters the
 * listener and clears the references, so a later addListener call returns early.
 */
package com.landefen.app.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftInputAdjuster {
    private Activity activity;
    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private FrameLayout.LayoutParams contentLayoutParams;
    /**
     * Chooses which formula computeVisibleHeight uses.
     */
    private boolean isTranslucent = false;

    public SoftInputAdjuster(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts at 0, so the first layout pass resizes unless the visible height is also 0.
     */
    private int previousVisibleHeight = 0;

    /**
     * 计算出可见屏幕的高度
     */
    private int computeVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // 全屏模式下：直接返回r.bottom，r.top其实是状态栏的高度
        return isTranslucent ? rect.bottom : (rect.bottom - rect.top);
    }

    private int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources
                .getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns 0 when the system dimension resource is not found.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 布局变化时调用，按可见区域调整内容高度
     */
    private void possiblyResizeContent() {
        int currentVisibleHeight = computeVisibleHeight();
        // E.g. root 2000, nav 120: visible 1200 gives diff 800>500, so height 1200; visible 1880
        // gives diff 120, so height 1880; visible 1950 gives diff 50, so height 1950.
        if (currentVisibleHeight != previousVisibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - currentVisibleHeight;

            // 若为负数，改用根视图宽度计算
            if (heightDifference < 0) {
                screenHeight = contentView.getRootView().getWidth();
                heightDifference = screenHeight - currentVisibleHeight;
            }
            if (heightDifference > (screenHeight / 4)) {
                // 键盘弹出的时候，将键盘以上的高度传给contentLayoutParams
                contentLayoutParams.height = screenHeight - heightDifference;
            } else if (heightDifference >= getNavigationBarHeight(activity)) {
                // 键盘隐藏之后判断一次
                contentLayoutParams.height = screenHeight - getNavigationBarHeight(activity);
            } else {
                // 键盘隐藏的时候将布局还原成原来大小
                contentLayoutParams.height = currentVisibleHeight;
            }
        }
        contentView.requestLayout();
        previousVisibleHeight = currentVisibleHeight;
    }

    public void removeListener() {
        if (activity == null) {
            return;
        }
        if (contentView == null) {
            return;
        }
        if (layoutListener == null) {
            return;
        }
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        activity = null;
        contentView = null;
        layoutListener = null;
    }

    public void addListener() {
        if (activity == null) {
            return;
        }

        final FrameLayout content = activity.findViewById(android.R.id.content);

        if (content == null) {
            return;
        }

        contentView = content.getChildAt(0);

        if (contentView == null) {
            return;
        }

        // The cast holds because the view is a direct child of the content FrameLayout.
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // Kept in a field so the same listener instance can be unregistered in removeListener.
        layoutListener = this::possiblyResizeContent;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
