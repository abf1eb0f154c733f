/*
 * Decides whether the app may draw overlay windows by combining two tests: an API-level-dependent
 * permission query and a live attempt to show and dismiss an overlay-type dialog. checkPermission
 * runs both and reports start, success or failure statistics, and checkWithCallback turns that
 * result into a callback. openSettings sends the user to the system page, and createRequest builds
 * and starts an OverlayRequest bound to this checker.
 */
package com.galdetix.epermission.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.galdetix.epermission.base.PermissionBase;
import com.galdetix.epermission.callback.PermissionCallback;
import com.galdetix.epermission.log.PermissionTrace;
import com.galdetix.epermission.log.StatisticReporter;

import java.lang.reflect.Method;

/**
 * 悬浮窗权限检测器，用于判断悬浮窗权限是否开启
 */
public class OverlayChecker extends PermissionBase<OverlayRequest> {

    public OverlayChecker(Context context) {
        super(context);
    }


    /**
     * 尝试弹出一个悬浮窗类型的对话框，能弹出即视为有权限
     */
    private boolean canShowWindow(Context context) {
        if (context == null) {
            return false;
        }

        // The dialog only probes the window manager; it is shown and dismissed inside this method,
        // so nothing stays on screen.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // TYPE_PHONE is used before API 26 and TYPE_APPLICATION_OVERLAY from API 26 on, since apps
        // targeting API 26 or higher cannot add the older overlay types.
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        dialog.getWindow().setType(type);
        try {
            dialog.show();
        } catch (Exception e) {
            PermissionTrace.reportCanDrawOverlaysFailed(context);
            return false;
        } finally {
            // Runs on both the success and failure paths, so the probe dialog is closed before
            // true is returned.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        return true;
    }

    @SuppressLint("NewApi")
    private boolean checkAppOps(Context context) {
        // API 23 and up use the public Settings check, while API 18 to 22 query the app-ops mode
        // by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Method dispatchMethod = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
                // 24 为 AppOpsManager.OP_SYSTEM_ALERT_WINDOW
                int mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached below API 18 or when the reflective query throws, so those cases count as
        // granted here and only canShowWindow can deny.
        return true;
    }

    @Override
    public boolean checkPermission() {
        StatisticReporter.reportCheckWindowStart(context);
        boolean granted = checkAppOps(context);
        // Short-circuits so the dialog probe runs only when the first check passed; for example,
        // app-ops true plus a failed show gives false.
        if (granted && !canShowWindow(context)) {
            granted = false;
        }

        if (granted) {
            StatisticReporter.reportCheckWindowSuccess(context);
        } else {
            StatisticReporter.reportCheckWindowFailed(context);
        }
        return granted;
    }

    @Override
    public void checkWithCallback(PermissionCallback callback) {
        // A null callback returns at once, before any check or statistic is recorded.
        if (callback == null) {
            return;
        }

        // 本地检查
        if (checkPermission()) {
            try {
                StatisticReporter.reportRequestWindowSuccess(context);
                callback.onGranted(null, null);
            } catch (Exception e) {
                callback.onDenied(null);
            }
        } else {
            StatisticReporter.reportRequestWindowFailed(context);
            callback.onDenied(null);
        }
    }

    @Override
    public void openSettings(Activity activity, int requestCode) {
        SettingsNavigator.openOverlaySettings(activity, requestCode);
    }

    @Override
    public OverlayRequest createRequest(PermissionCallback callback) {
        OverlayRequest request = new OverlayRequest(this);
        request.setCallback(callback);
        // start runs before the request is returned, so the caller receives a request that has
        // already been started.
        request.start();
        return request;
    }
}
