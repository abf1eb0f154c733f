/*
 * Splash screen: onCreate applies immersive mode, sets the status bar mode and binds the
 * activity_flash layout. On the first onResume it asks PermissionHelper to run the privacy check.
 * If the callback reports granted, it opens MainActivity, finishes itself and starts auto-login.
 * On denial nothing happens and the screen stays.
 */
package com.landefen.app.flash;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.landefen.app.MainActivity;
import com.landefen.app.R;
import com.landefen.app.user.AccountManager;
import com.landefen.app.base.ImmersiveActivity;
import com.landefen.app.library.util.StatusBarUtil;
import com.landefen.app.permission.PermissionHelper;
import com.galdetix.epermission.callback.PermissionCallback;

import java.util.List;

public class FlashActivity extends ImmersiveActivity implements IFlashView {
    /**
     * Not static, so it guards only this instance: later resumes, such as the one after the dialog
     * closes, don't start the check again.
     */
    private boolean permissionRequested = false;
    @Override
    public void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        applyImmersiveOnCreate=false;
        super.onCreate(savedInstanceState);
        applyImmersive();
        StatusBarUtil.setStatusBarMode(this, true);
        DataBindingUtil.setContentView(this, R.layout.activity_flash);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!permissionRequested) {
            permissionRequested = true;
            PermissionHelper.checkAndShowPrivacyDialog(this, new PermissionCallback() {
                @Override
                public void onGranted(List<String> allPermissions, List<String> autoGrantList) {
                    gotoMainActivity();
                    AccountManager.getInstance().autoLogin();
                }

                @Override
                public void onDenied(List<String> deniedPermissions) {

                }
            });
        }

    }
}
