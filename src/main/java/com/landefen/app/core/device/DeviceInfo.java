package com.landefen.app.core.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.MmkvUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * The device's identifiers and properties. Identifiers the system withholds from apps (IMEI, IMSI,
 * ICCID without the phone permission, the MAC on recent systems, the OAID without a vendor SDK)
 * come back as "".
 */
public final class DeviceInfo {
    /** The store and key under which the account part keeps the signed-in user's id. */
    private static final String ACCOUNT_STORE = "account";
    private static final String KEY_USER_ID = "userid2345";
    private static final String PREFS = "device_info";
    private static String uuid;

    private DeviceInfo() {
    }

    /** The signed-in user's id, "" when signed out. */
    public static String getUid() {
        return MmkvUtils.getString(ACCOUNT_STORE, KEY_USER_ID, "");
    }

    /** A random id made at the first call and kept for the installation. */
    public static synchronized String getUuid() {
        Context context = AppContextHolder.getContext();
        if (uuid == null && context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            uuid = prefs.getString("uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // apply() writes in the background; the cached field answers reads until the write
                // lands and after it.
                prefs.edit().putString("uuid", uuid).apply();
            }
        }
        return uuid == null ? "" : uuid;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        Context context = AppContextHolder.getContext();
        // ANDROID_ID can be null; a missing id or context gives "".
        String id = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei() {
        // Without the phone permission, or with no context, this throws; catching Throwable also
        // covers NoSuchMethodError on systems where getImei does not exist. Every failure becomes
        // "".
        try {
            return orEmpty(telephony().getImei());
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImsi() {
        try {
            // Same handling as getImei: any failure, including a missing permission, gives "".
            return orEmpty(telephony().getSubscriberId());
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getIccid() {
        try {
            // Same handling as getImei: any failure, including a missing permission, gives "".
            return orEmpty(telephony().getSimSerialNumber());
        } catch (Throwable e) {
            return "";
        }
    }

    /** The Wi-Fi interface's hardware address as aa:bb:.., "" when the system hides it. */
    public static String getMac() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only the interface named wlan0 is read, and one reporting no address is skipped;
                // with no match the result is "".
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    // %02x prints a signed byte as two hex digits, e.g. -1 gives "ff", so every
                    // part is two characters.
                    text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return text.toString();
            }
        } catch (Throwable ignored) {
            // no interfaces to read
        }
        return "";
    }

    /** The open anonymous device id needs a vendor SDK that the app does not ship. */
    public static String getOaid() {
        return "";
    }

    public static String getBrand() {
        return orEmpty(Build.BRAND);
    }

    public static String getModel() {
        return orEmpty(Build.MODEL);
    }

    /** The screen size in px, "width*height". */
    public static String getResolution() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return "";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // e.g. "1080*2340" for a screen 1080 px wide and 2340 px high.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /** "wifi", "mobile", another connection's type name in lower case, or "none". */
    public static String getNetInfo() {
        Context context = AppContextHolder.getContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // e.g. type name "WIFI" gives "wifi"; Locale.ROOT keeps lower-casing the same whatever the
        // device language.
        return info.getTypeName() == null ? "none" : info.getTypeName().toLowerCase(java.util.Locale.ROOT);
    }

    public static int getTargetSdkVersion() {
        Context context = AppContextHolder.getContext();
        // 0 when no context is available.
        return context == null ? 0 : context.getApplicationInfo().targetSdkVersion;
    }

    public static int getCpuCores() {
        // Processors available to the JVM right now, which can be fewer than the physical cores.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Throws on a null context; every caller catches that.
     */
    private static TelephonyManager telephony() {
        return (TelephonyManager) AppContextHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
