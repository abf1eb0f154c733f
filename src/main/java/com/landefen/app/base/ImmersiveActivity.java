package com.landefen.app.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.landefen.app.BaseActivity;

/**
 * An activity whose content is drawn under a transparent status bar, or, when nonImmersive is set,
 * below a status bar of getStatusBarColor().
 */
public class ImmersiveActivity extends BaseActivity {

    /**
     * When true, onCreate applies the immersive mode; a subclass that clears it before
     * super.onCreate calls applyImmersive() itself.
     */
    protected boolean applyImmersiveOnCreate = true;

    /**
     * Read in onCreate: set it before super.onCreate for a coloured status bar above the content.
     */
    protected boolean nonImmersive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window exists only after super.onCreate, so the status bar is set up afterwards.
        super.onCreate(savedInstanceState);
        if (applyImmersiveOnCreate) {
            applyImmersive();
        }
    }

    /**
     * Both branches clear translucency and enable bar backgrounds first; without that
     * setStatusBarColor has no effect.
     */
    protected void applyImmersive() {
        if (nonImmersive) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getStatusBarColor());
        } else {
            applyImmersiveStatusBar();
        }
    }

    /**
     * Lays the content out under a transparent status bar.
     */
    protected void applyImmersiveStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        // Keeps the existing UI flags and adds the layout ones, so the content starts at the top
        // of the screen and views must leave room for the bar themselves.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Used only when nonImmersive is set; override it for another colour.
     */
    protected int getStatusBarColor() {
        return Color.WHITE;
    }
}
