package com.galdetix.epermission.overlay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galdetix.epermission.log.PermissionTrace;

/**
 * Opens the system screen where the user grants the overlay permission.
 */
public class SettingsNavigator {

    /**
     * Opens the overlay screen of this app; if no such screen can be opened, the app's details
     * screen instead.
     */
    public static void openOverlaySettings(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        // If no activity handles this action, starting it throws and the details screen is tried
        // instead.
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), requestCode);
        } catch (Exception e) {
            PermissionTrace.reportStartFloatSettingFailed(activity);
            try {
                // Uses the same request code, so the caller handles the result the same way either
                // way.
                activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), requestCode);
            } catch (Exception ex) {
                // If neither screen opens, no activity result arrives for requestCode.
                PermissionTrace.reportStartPermissionSettingFailed(activity);
            }
        }
    }
}
