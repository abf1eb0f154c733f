/*
 * Launches the system package installer for a downloaded APK and records the outcome. The
 * statistics events, the install report and the install time are written only after startActivity
 * returns. Any exception inside the try block is reported as a failed install instead of being
 * thrown.
 */
package com.jaltetor.upgradecore.e;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.commonlib.utils.SPUtil;
import com.jaltetor.upgradecore.bean.UnityUpdateResponse;
import com.jaltetor.upgradecore.d.StatisticsUtil;
import com.jaltetor.upgradecore.d.UpdateReporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkInstaller {

    public static void installApk(Context context, File file, UnityUpdateResponse unityResponse) {
        // A missing file or response means nothing is launched and nothing is reported.
        if (context == null || file == null || !file.exists() || unityResponse == null) {
            return;
        }
        Map<String, String> props = new HashMap<>();
        props.put("tarVersionCode", unityResponse.getVersion());
        props.put("tarVersionName", unityResponse.getUser_version());
        props.put("result", "success");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Needed because callers may pass an application context rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
                LogUtils.d(LOG_TAG, "FileProvider uri:" + uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            StatisticsUtil.sendUpgradeEvent(context, "install", "", props);
            StatisticsUtil.sendEvent(context, "app_upgrade_install_dlg_success");
            UpdateReporter.reportInstall(unityResponse, true);
            // Stores the launch time as wall-clock milliseconds.
            SPUtil.setValue("key_install_page_time", System.currentTimeMillis());
        } catch (Exception e) {
            UpdateReporter.reportInstall(unityResponse, false);
            e.printStackTrace();
        }
    }

    private static final String LOG_TAG = "ApkInstaller";
    /**
     * Built once at class load from the application's package name; for example, "com.example.app"
     * gives "com.example.app.upgrade.fileprovider". getUriForFile fails if no FileProvider
     * declares this authority, and that failure lands in the catch above.
     */
    private static final String FILE_PROVIDER_AUTHORITY = CommonUtil.getApplication().getPackageName() + ".upgrade.fileprovider";
}
