/*
 * Static wrappers over MMKV key-value storage. Every accessor first checks initialized, which only
 * init sets, so before init writes are dropped and reads return the caller's default, or false for
 * contains. An empty store name selects the default MMKV instance, and any other name opens the
 * instance with that ID; the Default variants pass "" to reach the default one. Maps and objects
 * are stored as JSON strings through JsonUtil and read back through getString.
 */
package com.landefen.app.library.util;

import android.app.Application;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.Map;

public class MmkvUtils {
    /**
     * init sets this once, after MMKV.initialize returns, and nothing here resets it.
     */
    public static boolean initialized;

    public static void putInt(String spName, String key, int value) {
        // An empty or null key is treated like the uninitialized case, so nothing is written.
        if (!initialized || TextUtils.isEmpty(key)) {
            return;
        }
        // Store choice: "" or null gives defaultMMKV, and a name such as "user" gives
        // mmkvWithID("user"). Every accessor below repeats the same rule.
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        mmkv.encode(key, value);
    }

    public static void putLong(String spName, String key, long value) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        mmkv.encode(key, value);
    }

    public static void putString(String spName, String key, String value) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        mmkv.encode(key, value);
    }

    public static void putBoolean(String spName, String key, boolean value) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        mmkv.encode(key, value);
    }

    public static void putDefaultBoolean(String key, boolean value) {
        putBoolean("", key, value);
    }

    /**
     * Serializes the map with JsonUtil and stores the text through putString, so it follows the
     * same init and key checks and shares the key space with plain strings.
     */
    public static <T> void putMap(String spName, String key, Map<String, T> map) {
        putString(spName, key, JsonUtil.toJson(map));
    }

    /**
     * Same path as putMap for any object; getObject reads it back into a given class.
     */
    public static void putObject(String spName, String key, Object value) {
        putString(spName, key, JsonUtil.toJson(value));
    }

    /**
     * Checks the default store only.
     */
    public static boolean contains(String key) {
        return contains("", key);
    }

    public static boolean contains(String spName, String key) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return false;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        return mmkv.containsKey(key);
    }

    public static void remove(String key) {
        remove("", key);
    }

    /**
     * Removes the key from the chosen store, and does nothing before init or for an empty key.
     */
    public static void remove(String spName, String key) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        mmkv.removeValueForKey(key);
    }

    public static double getDefaultDouble(String key, double defaultValue) {
        return getDouble("", key, defaultValue);
    }

    public static double getDouble(String spName, String key, double defaultValue) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        // decodeDouble returns defaultValue when the key is absent, so a caller cannot tell a
        // stored value equal to the default from a missing key.
        return mmkv.decodeDouble(key, defaultValue);
    }

    public static float getDefaultFloat(String key, float defaultValue) {
        return getFloat("", key, defaultValue);
    }

    public static float getFloat(String spName, String key, float defaultValue) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        return mmkv.decodeFloat(key, defaultValue);
    }

    public static int getDefaultInt(String key, int defaultValue) {
        return getInt("", key, defaultValue);
    }

    public static int getInt(String spName, String key, int defaultValue) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        return mmkv.decodeInt(key, defaultValue);
    }

    public static long getDefaultLong(String key, long defaultValue) {
        return getLong("", key, defaultValue);
    }

    public static long getLong(String spName, String key, long defaultValue) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        return mmkv.decodeLong(key, defaultValue);
    }

    public static String getDefaultString(String key, String defaultValue) {
        return getString("", key, defaultValue);
    }

    /**
     * getMap and getObject pass a null default here, so a missing entry, an empty key or a call
     * before init reaches JsonUtil as null.
     */
    public static String getString(String spName, String key, String defaultValue) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        return mmkv.decodeString(key, defaultValue);
    }

    public static boolean getBoolean(String spName, String key, boolean defaultValue) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        return mmkv.decodeBool(key, defaultValue);
    }

    public static boolean getDefaultBoolean(String key, boolean defaultValue) {
        return getBoolean("", key, defaultValue);
    }

    /**
     * Reads the JSON text and parses it with JsonUtil.parseMap; the element type T is not checked
     * here.
     */
    public static <T> Map<String, T> getMap(String spName, String key) {
        String value = getString(spName, key, null);
        return JsonUtil.parseMap(value);
    }

    public static <T> T getObject(String spName, String key, Class<T> clazz) {
        String value = getString(spName, key, null);
        return JsonUtil.fromJson(value, clazz);
    }

    /**
     * Call this with the Application before any other method; later calls are ignored.
     */
    public static void init(Application app) {
        if (!initialized) {
            MMKV.initialize(app);
            initialized = true;
        }
    }

    public static void putDefaultDouble(String key, double value) {
        putDouble("", key, value);
    }

    public static void putDefaultFloat(String key, float value) {
        putFloat("", key, value);
    }

    public static void putDefaultInt(String key, int value) {
        putInt("", key, value);
    }

    public static void putDefaultLong(String key, long value) {
        putLong("", key, value);
    }

    public static void putDefaultString(String key, String value) {
        putString("", key, value);
    }

    /**
     * Follows the same gate and store rule as the other writers; the value is stored under the key
     * and replaces any earlier value.
     */
    public static void putDouble(String spName, String key, double value) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        mmkv.encode(key, value);
    }

    public static void putFloat(String spName, String key, float value) {
        if (!initialized || TextUtils.isEmpty(key)) {
            return;
        }
        MMKV mmkv = TextUtils.isEmpty(spName) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(spName);
        mmkv.encode(key, value);
    }
}
