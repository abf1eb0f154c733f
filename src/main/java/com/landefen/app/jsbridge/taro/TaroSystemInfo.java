/*
 * Builds the JSON objects that Taro-style getSystemInfo and getSetting calls expect. The data
 * comes from Build, the system display metrics, the app's version name and the storage and camera
 * grant state from PermissionHelper. Pixel sizes are divided by density and rounded to give dp.
 */
package com.landefen.app.jsbridge.taro;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.StatusBarUtil;
import com.landefen.app.permission.PermissionHelper;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * System information and authorisation settings in the shape of Taro's getSystemInfo / getSetting,
 * for pages written against that API.
 */
public class TaroSystemInfo {

    private static final String SCOPE_ALBUM = "scope.writePhotosAlbum";
    private static final String SCOPE_CAMERA = "scope.camera";

    /**
     * {authSetting: {"scope.writePhotosAlbum": bool, "scope.camera": bool}}
     */
    public static JsonObject getSetting() {
        JsonObject authSetting = new JsonObject();
        // The storage permission stands for the album-write scope.
        authSetting.addProperty(SCOPE_ALBUM, PermissionHelper.isStorageGranted());
        authSetting.addProperty(SCOPE_CAMERA, PermissionHelper.isCameraGranted());
        JsonObject setting = new JsonObject();
        setting.add("authSetting", authSetting);
        return setting;
    }

    public static JsonObject getSystemInfoSync() {
        // The sync and async forms return the same object.
        return getSystemInfo();
    }

    /**
     * Device, screen (in dp), app version and the authorisation state of the album and the camera.
     */
    public static JsonObject getSystemInfo() {
        // Resources.getSystem gives the metrics of the whole display, which is why the window
        // fields below repeat the screen size.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float density = metrics.density;
        JsonObject info = new JsonObject();
        info.addProperty("brand", Build.BRAND);
        info.addProperty("model", Build.MODEL);
        info.addProperty("pixelRatio", density);
        // For example, 1080 px at density 2.75 is 392.7, which rounds to 393 dp.
        info.addProperty("screenWidth", Math.round(metrics.widthPixels / density));
        info.addProperty("screenHeight", Math.round(metrics.heightPixels / density));
        info.addProperty("windowWidth", Math.round(metrics.widthPixels / density));
        info.addProperty("windowHeight", Math.round(metrics.heightPixels / density));
        // The status bar height is converted the same way: 66 px at density 2.75 gives 24 dp.
        info.addProperty("statusBarHeight", Math.round(StatusBarUtil.getStatusBarHeight() / density));
        // A BCP 47 tag such as en-US.
        info.addProperty("language", Locale.getDefault().toLanguageTag());
        info.addProperty("version", AppContextHolder.getVersionName());
        info.addProperty("system", "Android " + Build.VERSION.RELEASE);
        info.addProperty("platform", "android");
        info.addProperty("albumAuthorized", PermissionHelper.isStorageGranted());
        info.addProperty("cameraAuthorized", PermissionHelper.isCameraGranted());
        return info;
    }
}
