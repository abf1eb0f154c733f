package com.landefen.app.library.util;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Status bar height, text colour and immersive title bars.
 */
public final class StatusBarUtil {
    private StatusBarUtil() {
    }

    /** The status bar height in px, 0 if the system does not say. */
    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        // Looked up by name in the framework resources. The id is 0 when the system has no such
        // resource.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** darkFont true draws the status bar text dark, for a light background. */
    public static void setStatusBarMode(Activity activity, boolean darkFont) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit changes; all other flags on the decor view are kept.
        flags = darkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /** light true draws the status bar text light, for a dark background. */
    public static void setStatusBarFontLight(Activity activity, boolean light) {
        setStatusBarMode(activity, !light);
    }

    /** Moves a title bar drawn under a transparent status bar down by the status bar height. */
    public static void setTitleBarImmersive(View titleBar) {
        if (titleBar == null) {
            return;
        }
        int height = getStatusBarHeight();
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        // Only a fixed height grows. MATCH_PARENT and WRAP_CONTENT are negative and skipped, and a
        // wrapping bar grows from the added padding anyway.
        if (lp != null && lp.height > 0) {
            lp.height += height;
            titleBar.setLayoutParams(lp);
        }
        // The padding pushes the content below the status bar. Each call adds the height again.
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + height,
                titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }
}
