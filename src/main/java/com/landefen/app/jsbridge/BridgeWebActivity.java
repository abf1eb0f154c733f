/*
 * Hosts a BridgeWebFragment full screen and is launched through static helpers that pack the URL,
 * an optional WebConfig and two animation resource ids into an Intent. onCreate reads those extras
 * and picks the immersive status bar mode from the config before the base onCreate runs. It then
 * inflates the layout, applies the transitions and commits the fragment at once. The system back
 * key is handed to the fragment with BACK_FROM_SYSTEM, and finish replays the same animation pair.
 */
package com.landefen.app.jsbridge;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.landefen.app.R;
import com.landefen.app.base.ImmersiveActivity;
import com.landefen.app.library.util.StatusBarUtil;
import com.landefen.app.os.ActivityMonitor;
import com.landefen.app.support.log.AppLogger;

/**
 * Fragment的宿主容器
 */

public class BridgeWebActivity extends ImmersiveActivity {
    private static final String TAG = "BridgeWebActivity";
    public static final String EXTRA_URL = "param_url";
    public static final String EXTRA_WEB_CONFIG = "param_web_config";
    public static final String EXTRA_ENTER_ANIM_ID = "param_enter_anim_id";
    public static final String EXTRA_EXIT_ANIM_ID = "param_exit_anim_id";

    private BridgeWebFragment fragment;
    private WebConfig config;
    private int enterAnimId;
    private int exitAnimId;

    public static void start(String url) {
        start(url, null);
    }

    public static void start(String url, WebConfig config) {
        startWithAnim(url, config, -1, -1);
    }

    /**
     * The context comes from ActivityMonitor, not from a calling Activity, so
     * FLAG_ACTIVITY_NEW_TASK is added so that startActivity works even when that context is not an
     * Activity. An id of -1 means "keep the fade default" in applyAnimations.
     */
    public static void startWithAnim(String url, WebConfig config, int enterAnimId, int exitAnimId) {
        Intent intent = new Intent();
        intent.setClass(ActivityMonitor.getContext(), BridgeWebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // When config is null the extra is left out, so getParcelableExtra returns null in
        // onCreate and the WebConfig helpers receive null.
        if (config != null) {
            intent.putExtra(EXTRA_WEB_CONFIG, config);
        }
        intent.putExtra(EXTRA_ENTER_ANIM_ID, enterAnimId);
        intent.putExtra(EXTRA_EXIT_ANIM_ID, exitAnimId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityMonitor.getContext().startActivity(intent);
    }

    public static void startWithPermission(String url, WebConfig config, boolean requestPermission) {
        startWithAnim(url, config, -1, -1);
    }

    /**
     * Starts from fade_in/fade_out and replaces each id only when the extra is >= 0; start()
     * passes -1 for both, so those launches keep the fades.
     */
    private void applyAnimations(Intent intent) {
        enterAnimId = R.anim.fade_in;
        exitAnimId = R.anim.fade_out;
        if (intent != null) {
            int enterAnimId = intent.getIntExtra(EXTRA_ENTER_ANIM_ID, -1);
            if (enterAnimId >= 0) {
                this.enterAnimId = enterAnimId;
            }
            int exitAnimId = intent.getIntExtra(EXTRA_EXIT_ANIM_ID, -1);
            if (exitAnimId >= 0) {
                this.exitAnimId = exitAnimId;
            }
        }
        overridePendingTransition(this.enterAnimId, this.exitAnimId);
    }

    @Override
    protected int getStatusBarColor() {
        // A null config (NullPointerException) or an unparseable color string
        // (IllegalArgumentException) is caught here and falls back to the base class color.
        try {
            return Color.parseColor(config.statusBarColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getStatusBarColor();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the closing transition uses the same pair chosen in
        // applyAnimations.
        overridePendingTransition(enterAnimId, exitAnimId);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press along with its origin; the default Activity behavior
        // runs only when no fragment was created.
        if (fragment != null) {
            fragment.handleBack(BridgeConstant.BACK_FROM_SYSTEM);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "" default survives only when there is no intent; a missing extra still gives null
        // from getStringExtra.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(EXTRA_URL);
            config = intent.getParcelableExtra(EXTRA_WEB_CONFIG);
        }
        // The mode is decided from the config before super.onCreate runs, and a null config is
        // passed to WebConfig.isImmersiveStatusBar as is.
        nonImmersive = !WebConfig.isImmersiveStatusBar(config);
        AppLogger.debug(TAG, "onCreate: " + url + ", " + config);
        super.onCreate(savedInstanceState);
        if (WebConfig.isImmersiveStatusBar(config)) {
            applyImmersiveStatusBar();
            // Light status bar icons are used unless the config asks for a dark font.
            StatusBarUtil.setStatusBarFontLight(this, !WebConfig.isStatusBarFontDark(config));
        }
        setContentView(R.layout.activity_common_web);
        applyAnimations(intent);
        fragment = BridgeWebFragment.newInstance(url, config);
        // commitNowAllowingStateLoss attaches the fragment synchronously, so it is in place before
        // onCreate returns, and the commit is allowed even after the state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_web_container, fragment).commitNowAllowingStateLoss();
    }
}
