/*
 * Looks up a vendor class and a system property by reflection, so the code runs on any Android
 * build. Any failure counts as "not present" and gives an empty string.
 */
package com.landefen.app.library.util;

/**
 * HarmonyOS probe: its brand and version, "" on other systems.
 */
public final class HarmonyUtils {
    private HarmonyUtils() {
    }

    public static String getBrand() {
        try {
            // On systems without this class, Class.forName throws and the catch returns "".
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object brand = buildEx.getMethod("getOsBrand").invoke(null);
            return brand == null ? "" : brand.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getVersion() {
        // Only a non-empty brand leads to the property read, so other systems never query it.
        if (getBrand().isEmpty()) {
            return "";
        }
        try {
            // The hidden SystemProperties.get(String) is called by reflection; an unknown key may
            // return "" rather than null.
            Object version = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "hw_sc.build.platform.version");
            return version == null ? "" : version.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
