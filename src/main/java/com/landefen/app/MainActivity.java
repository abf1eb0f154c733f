/*
 * Shows the home URL in a BridgeWebFragment that fills fl_web_container and sends the system back
 * key to that fragment. onCreate sets the status bar mode and installs the fragment at once, then
 * asks for the phone-state permission on first start.
 */
package com.landefen.app;

import android.os.Bundle;

import com.landefen.app.base.ImmersiveActivity;
import com.landefen.app.jsbridge.BridgeConstant;
import com.landefen.app.jsbridge.BridgeWebFragment;
import com.landefen.app.jsbridge.WebConfig;
import com.landefen.app.library.util.StatusBarUtil;
import com.landefen.app.permission.PermissionHelper;

/**
 * The main screen: the home page in a BridgeWebFragment, hosted the way BridgeWebActivity hosts it.
 */
public class MainActivity extends ImmersiveActivity {
    private BridgeWebFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarMode(this, true);
        setContentView(R.layout.activity_common_web);
        fragment = BridgeWebFragment.newInstance(getString(R.string.home_url), WebConfig.create());
        // commitNow attaches the fragment before onCreate returns, and the state-loss variant
        // skips the saved-state check.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_web_container, fragment).commitNowAllowingStateLoss();
        PermissionHelper.requestPhoneStateOnFirstStart(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the fragment's handleBack. The activity's default back runs only when there
        // is no fragment.
        if (fragment != null) {
            fragment.handleBack(BridgeConstant.BACK_FROM_SYSTEM);
        } else {
            super.onBackPressed();
        }
    }
}
