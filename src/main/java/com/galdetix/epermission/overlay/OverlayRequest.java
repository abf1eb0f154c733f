/*
 * Requests the overlay permission by recording a request-start statistic, then asking its
 * OverlayChecker to open the settings page with request code 1.
 */
package com.galdetix.epermission.overlay;

import android.app.Activity;

import com.galdetix.epermission.base.PermissionRequestBase;
import com.galdetix.epermission.log.StatisticReporter;

/**
 * 悬浮窗权限请求，用于请求悬浮窗权限
 */
public class OverlayRequest extends PermissionRequestBase<OverlayChecker> {

    public OverlayRequest(OverlayChecker checker) {
        super(checker);
    }

    @Override
    public void requestPermission(Activity activity) {
        StatisticReporter.reportRequestWindowStart(context);
        checker.openSettings(activity, 1);
    }
}
