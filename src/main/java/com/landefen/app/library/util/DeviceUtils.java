/*
 * Reports facts about the running device: SDK level and release string, the vendor ROM name and
 * version, and ADB, root, keyguard, screen and Xposed checks. ROM facts come from the hidden
 * android.os.SystemProperties.get method, reached by reflection. The first call to getRomName or
 * getRomVersion runs detectRom, which fills the shared static romName and romVersion and then sets
 * romDetected, so later calls return the cached pair. SDK level and release are cached in static
 * fields on first read. The state checks use the context from AppContextHolder and return false
 * when a service or setting is missing or a call throws.
 */
package com.landefen.app.library.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class DeviceUtils {
    /**
     * Both the Qiku and the Yulong properties report this name, and detectRom checks them before
     * it looks at any brand.
     */
    private static final String ROM_NAME_360 = "360os";
    private static final String ROM_NAME_YUNOS = "yunos";

    private static final String PROP_QIKU_VERSION = "ro.qiku.version.release";
    private static final String PROP_YULONG_VERSION = "ro.yulong.version.release";
    private static final String PROP_YUNOS_VERSION = "ro.yunos.version";
    /**
     * Read only when neither the 360 nor the YunOS property holds a non-blank value.
     */
    private static final String PROP_BRAND = "ro.product.brand";

    private static final String BRAND_VIVO = "vivo";
    private static final String ROM_DISPLAY_VIVO = "Funtouch OS";
    private static final String PROP_VIVO_VERSION = "ro.vivo.os.build.display.id";

    private static final String BRAND_OPPO = "oppo";
    private static final String ROM_DISPLAY_OPPO = "Color OS";
    private static final String PROP_OPPO_VERSION = "ro.build.version.opporom";


    private static final String BRAND_HUAWEI = "huawei";
    private static final String ROM_DISPLAY_EMUI = "EMUI";
    private static final String PROP_EMUI_VERSION = "ro.build.version.emui";

    /**
     * Honor uses the same display name and property as Huawei, so both brands give identical ROM
     * results.
     */
    private static final String BRAND_HONOR = "honor";
    private static final String ROM_DISPLAY_HONOR = "EMUI";
    private static final String PROP_HONOR_VERSION = "ro.build.version.emui";

    /**
     * Gionee has no version property of its own, so it keeps the default display id property set
     * in detectRom.
     */
    private static final String BRAND_GIONEE = "gionee";
    private static final String ROM_DISPLAY_GIONEE = "Amigo";

    private static final String BRAND_SMARTISAN = "smartisan";
    private static final String ROM_DISPLAY_SMARTISAN = "smartisan os";
    /**
     * PROP_MEIZU_VERSION holds the same text, so Meizu and Gionee read the same property.
     */
    private static final String PROP_DISPLAY_ID = "ro.build.display.id";

    private static final String BRAND_XIAOMI = "xiaomi";
    private static final String ROM_DISPLAY_XIAOMI = "MIUI";
    private static final String PROP_XIAOMI_VERSION = "ro.build.version.incremental";

    private static final String BRAND_MEIZU = "meizu";
    private static final String ROM_DISPLAY_MEIZU = "Flyme OS";
    private static final String PROP_MEIZU_VERSION = "ro.build.display.id";

    private static final String BRAND_KOOBEE = "koobee";
    private static final String ROM_DISPLAY_DIDO = "Dido";
    private static final String PROP_DIDO_VERSION = "ro.product.system.version";
    /**
     * Smartisan reads this property, not PROP_DISPLAY_ID.
     */
    private static final String PROP_SMARTISAN_VERSION = "ro.smartisan.version";


    /**
     * Zero means not yet read; getSdkInt fills it on first call.
     */
    private static int sdkInt;
    /**
     * Null means not yet read; getRelease fills it on first call.
     */
    private static String release;

    private static String romName = "";
    private static String romVersion = "";
    /**
     * Set at the end of detectRom even when detection throws, so a failed detection is not
     * retried. The name and version then keep whatever was assigned before the failure.
     */
    private static boolean romDetected;

    /**
     * Caches Build.VERSION.SDK_INT using zero as the not-read marker; a real device reports at
     * least 1, so the build field is read once.
     */
    public static int getSdkInt() {
        if (sdkInt == 0) {
            sdkInt = Build.VERSION.SDK_INT;
        }

        return sdkInt;
    }

    public static String getRelease() {
        if (release == null) {
            release = Build.VERSION.RELEASE;
        }

        return release;
    }

    /**
     * Splits the PATH environment variable on colons, e.g. "/sbin:/system/bin" gives ["/sbin",
     * "/system/bin"]. Returns null when PATH is unset or empty, which isRooted treats as not
     * rooted.
     */
    private static List<String> getPathDirs() {
        String envPath = System.getenv("PATH");

        if (TextUtils.isEmpty(envPath)) {
            return null;
        }

        String[] paths = envPath.split(":");
        return Arrays.asList(paths);
    }

    /**
     * Rom name
     *
     * @return Rom name
     */
    public static String getRomName() {
        // Detection is lazy, and the first call from either getter runs it for both values.
        if (!romDetected) {
            detectRom();
        }

        return romName;
    }

    /**
     * Rom version
     *
     * @return Rom version
     */
    public static String getRomVersion() {
        // Uses the same one-time detection as getRomName, so the name and version come from a
        // single run.
        if (!romDetected) {
            detectRom();
        }

        return romVersion;
    }

    /**
     * Tries the Qiku property, then the Yulong one. The first non-blank value becomes the version
     * untrimmed, and either one names the ROM 360os. Returns false without touching the fields
     * when both are blank or missing, or when the reflective call throws.
     */
    private static boolean readQikuOrYulongVersion(Method systemProperties_get) {
        if (systemProperties_get == null) {
            return false;
        }

        try {
            String ver = (String) systemProperties_get.invoke(null, PROP_QIKU_VERSION);

            // A whitespace-only value such as "  " fails the trim check and falls through to the
            // next property.
            if (!TextUtils.isEmpty(ver) && !TextUtils.isEmpty(ver.trim())) {
                romName = ROM_NAME_360;
                romVersion = ver;

                return true;
            }

            ver = (String) systemProperties_get.invoke(null, PROP_YULONG_VERSION);

            if (!TextUtils.isEmpty(ver) && !TextUtils.isEmpty(ver.trim())) {
                romName = ROM_NAME_360;
                romVersion = ver;

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The 360 and YunOS checks run before the brand check, so a 360 build of any brand reports
     * 360os. Otherwise the brand property is lower-cased and matched to a display name and a
     * version property. The version is that property's value from its first digit onward.
     */
    private static void detectRom() {
        try {
            // The class is hidden from the SDK, so it is loaded by name. If the lookup fails, the
            // catch leaves both fields empty.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method systemProperties_get = systemProperties.getMethod("get", String.class);

            // Because && stops at the first false operand, the YunOS property is read only when
            // the Qiku/Yulong check found nothing.
            if (!readQikuOrYulongVersion(systemProperties_get) && !readYunosVersion(systemProperties_get)) {
                String brand = (String) systemProperties_get.invoke(null, PROP_BRAND);
                // Brands without their own property read the display id
                String versionProperty = PROP_DISPLAY_ID;

                if (!TextUtils.isEmpty(brand)) {
                    // Lower-casing lets brand values such as "Xiaomi" or "HUAWEI" match the
                    // constants.
                    switch (brand.toLowerCase()) {
                        case BRAND_VIVO:
                            romName = ROM_DISPLAY_VIVO;
                            versionProperty = PROP_VIVO_VERSION;
                            break;
                        case BRAND_OPPO:
                            romName = ROM_DISPLAY_OPPO;
                            versionProperty = PROP_OPPO_VERSION;
                            break;
                        case BRAND_HUAWEI:
                            romName = ROM_DISPLAY_EMUI;
                            versionProperty = PROP_EMUI_VERSION;
                            break;
                        case BRAND_HONOR:
                            romName = ROM_DISPLAY_HONOR;
                            versionProperty = PROP_HONOR_VERSION;
                            break;
                        case BRAND_GIONEE:
                            romName = ROM_DISPLAY_GIONEE;
                            break;
                        case BRAND_XIAOMI:
                            romName = ROM_DISPLAY_XIAOMI;
                            versionProperty = PROP_XIAOMI_VERSION;
                            break;
                        case BRAND_MEIZU:
                            romName = ROM_DISPLAY_MEIZU;
                            versionProperty = PROP_MEIZU_VERSION;
                            break;
                        case BRAND_SMARTISAN:
                            romName = ROM_DISPLAY_SMARTISAN;
                            versionProperty = PROP_SMARTISAN_VERSION;
                            break;
                        case BRAND_KOOBEE:
                            romName = ROM_DISPLAY_DIDO;
                            versionProperty = PROP_DIDO_VERSION;
                            break;
                        // An unknown brand clears the property, so no version is read and both
                        // fields stay empty.
                        default:
                            romName = "";
                            romVersion = "";
                            versionProperty = null;
                            break;
                    }

                    // This also runs when brand is present but unrecognized only if versionProperty
                    // was not cleared. An empty brand skips the whole block, leaving name and
                    // version "".
                    if (!TextUtils.isEmpty(versionProperty)) {
                        String versionStr = (String) systemProperties_get.invoke(null, versionProperty);
                        if (!TextUtils.isEmpty(versionStr)) {
                            // Keeps the text from the first digit on, e.g. "Funtouch OS_3.0"
                            // becomes "3.0". A value with no digit leaves romVersion empty while
                            // romName is already set.
                            for (int i = 0; i < versionStr.length(); i++) {
                                if (Character.isDigit(versionStr.charAt(i))) {
                                    romVersion = versionStr.substring(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        romDetected = true;
    }

    /**
     * Reads the YunOS version property. A non-blank value names the ROM yunos and is stored
     * untrimmed as the version; otherwise the method returns false and leaves the fields alone.
     */
    private static boolean readYunosVersion(Method systemProperties_get) {
        if (systemProperties_get == null) {
            return false;
        }

        try {
            String ver = (String) systemProperties_get.invoke(null, PROP_YUNOS_VERSION);

            if (!TextUtils.isEmpty(ver) && !TextUtils.isEmpty(ver.trim())) {
                romName = ROM_NAME_YUNOS;
                romVersion = ver;

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks device sdk level above of the given sdk level
     *
     * @param sdkVersion sdk version
     * @return Checks device sdk level above of the given sdk level.
     */
    public static boolean isAboveSdk(int sdkVersion) {
        // Strictly greater: on SDK 30, isAboveSdk(29) is true and isAboveSdk(30) is false. Zero or
        // negative input always gives false.
        return sdkVersion > 0 && Build.VERSION.SDK_INT > sdkVersion;
    }

    /**
     * Judge if the devices has active ADB
     *
     * @return True if the devices has active ADB, or false if ADB off
     */
    @SuppressLint("InlinedApi")
    public static boolean isAdbEnabled() {
        try {
            DeviceUtils.getSdkInt();
            // ADB_ENABLED is 1 when ADB is on. getInt throws SettingNotFoundException when the
            // setting is absent, and the catch turns that into false.
            return Settings.Secure.getInt(AppContextHolder.getContext().getContentResolver(), Settings.Secure.ADB_ENABLED) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Check whether the device is rooted
     *
     * @return Returns true if the device is rooted
     */
    public static boolean isRooted() {
        List<String> pathDirs = getPathDirs();

        if (pathDirs == null) {
            return false;
        }

        // Looks for an su file in each PATH directory and stops at the first hit; an empty PATH
        // entry such as the middle of "a::b" checks the path /su.
        for (String dir : pathDirs) {
            File suFile = new File(dir + "/su");
            if (suFile.exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if keyguard is on
     *
     * @return {@code true} if keyguard is on, {@code false} otherwise
     */
    public static boolean isKeyguardLocked() {
        KeyguardManager service = (KeyguardManager) AppContextHolder.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return service != null && service.isKeyguardLocked();
    }

    /**
     * Check if screen is on
     *
     * @return True if you if screen is on, false otherwise.
     */
    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) AppContextHolder.getContext().getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            // isInteractive exists from API 20, so KITKAT (19) and below use the older isScreenOn.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? pm.isInteractive() : pm.isScreenOn();
        }

        return false;
    }

    /**
     * Check whether Xposed framework exists
     *
     * @return Whether Xposed framework exists
     */
    public static boolean isXposedInstalled() {
        try {
            Looper mainLooper = Looper.getMainLooper();
            // Takes a snapshot of the main thread's stack and walks it from the outermost frame
            // inward. It returns true on the first class name containing "XposedBridge" or
            // "xposed"; the match is case-sensitive, and any exception gives false.
            StackTraceElement[] stackTraceElements = mainLooper.getThread().getStackTrace();

            for (int i = stackTraceElements.length - 1; i >= 0; i--) {
                String className = stackTraceElements[i].getClassName();
                if (className.contains("XposedBridge") || className.contains("xposed")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
