/*
 * Static request helpers built around four pieces. The first is a process-wide header map that
 * grows through addHeader and addHeaders and shrinks through removeHeader. The others are a map of
 * common app and platform parameters, a JSON description of the device, and a JSON body builder
 * that can wrap the payload in an encrypted data field. The header map is created lazily on the
 * first add, so getHeaders returns null until then. After that it returns the live shared map
 * itself.
 */
package com.landefen.app.library.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.landefen.app.core.device.DeviceInfo;
import com.landefen.app.library.security.SecJob;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.DeviceUtils;
import com.landefen.app.library.util.HarmonyUtils;
import com.landefen.app.library.util.UserAgentHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * http 的帮助类
 */
public class RequestHelper {

    /**
     * One plain HashMap shared by every caller, with no synchronization around reads or writes.
     */
    private static Map<String, String> headers;


    /**
     * 添加请求头
     *
     * @param key
     * @param value
     */
    public static void addHeader(String key, String value) {
        // A null or empty key is ignored, while a null value is stored as given.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }

    /**
     * 添加一组头部。
     *
     * @param header
     */
    public static void addHeaders(Map<String, String> header) {
        // Even a null argument creates the header map, so getHeaders is non-null afterwards.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        if (header != null) {
            headers.putAll(header);
        }
    }

    /**
     * 获取公共的参数
     *
     * @return
     */
    public static Map<String, String> getCommonParams() {
        // A fresh ArrayMap on every call. The timestamp is epoch milliseconds taken at call time,
        // so each call carries a new value.
        Map<String, String> map = new ArrayMap<>();
        map.put("", "1");
        map.put("", String.valueOf(Build.VERSION.SDK_INT));
        map.put("", Build.VERSION.RELEASE);
        map.put("appVerCode", String.valueOf(AppContextHolder.getVersionCode()));
        map.put("appVerName", AppContextHolder.getVersionName());
        map.put("channel", AppContextHolder.getChannel());
        map.put("packageName", AppContextHolder.getPackageName());
        map.put("uid", DeviceInfo.getUid());
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return map;
    }


    /**
     * 构建加密后的请求体。
     *
     * @param params
     * @return
     */
    public static String encryptParams(Context context, Map<String, String> params) {
        return buildJsonBody(context, params, true);
    }


    /**
     * Each entry becomes a string property of a JSON object. When encrypt is true, the object text
     * is encrypted with SecJob.ALGORITHM_1 and returned as {"data": ...}; otherwise the object
     * text itself is returned. A null map yields an empty string in both modes. Example: {a=1}
     * without encryption gives {"a":"1"}.
     */
    public static String buildJsonBody(Context context, Map<String, String> params, boolean encrypt) {
        String data;
        if (params != null) {
            JsonObject jsonObject = new JsonObject();
            for (String key : params.keySet()) {
                jsonObject.addProperty(key, params.get(key));
            }
            if (encrypt) {
                JsonObject wrapper = new JsonObject();
                wrapper.addProperty("data", SecJob.encrypt(context, jsonObject.toString(), SecJob.ALGORITHM_1));
                data = wrapper.toString();
            } else {
                data = jsonObject.toString();
            }
        } else {
            data = "";
        }
        return data;
    }


    /**
     * 获取头部。
     *
     * @return
     */
    public static Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 获取设备的信息
     *
     * @return
     */
    public static String getDeviceInfo() {
        // A HashMap, so the key order in the resulting JSON is not fixed.
        Map<String, String> map = new HashMap<String, String>();
        map.put("imei", DeviceInfo.getImei());
        map.put("mac", DeviceInfo.getMac());
        map.put("imsi", DeviceInfo.getImsi());
        map.put("adid", DeviceInfo.getAndroidId());
        map.put("brand", DeviceInfo.getBrand());
        map.put("model", DeviceInfo.getModel());
        map.put("resolution", DeviceInfo.getResolution());
        map.put("netinfo", DeviceInfo.getNetInfo());
        map.put("", DeviceUtils.getRelease());
        map.put("", DeviceUtils.getSdkInt() + "");
        map.put("", AppContextHolder.getChannel());
        map.put("", DeviceInfo.getUid());
        map.put("userAgent", UserAgentHelper.getUserAgent());
        map.put("iccid", DeviceInfo.getIccid());
        // Epoch seconds, unlike the milliseconds in getCommonParams. Example: 1700000000123 ms
        // becomes "1700000000".
        map.put("timestamp", System.currentTimeMillis() / 1000L + "");
        map.put("oaid", DeviceInfo.getOaid());

        map.put("", DeviceUtils.getRomName());
        map.put("romVersion", DeviceUtils.getRomVersion());
        map.put("targetSDKVersion", String.valueOf(DeviceInfo.getTargetSdkVersion()));
        map.put("cpuCores", DeviceInfo.getCpuCores() + "");

        map.put("hmBrand", HarmonyUtils.getBrand());
        map.put("hmVersion", HarmonyUtils.getVersion());

        // If reading the property throws, the Throwable is swallowed and httpAgent is simply not
        // added.
        try {
            map.put("httpAgent", System.getProperty("http.agent"));
        } catch (Throwable e) {

        }
        return new Gson().toJson(map);
    }

    /**
     * Does nothing before any header has been added.
     */
    public static void removeHeader(String key) {
        if (headers != null) {
            headers.remove(key);
        }
    }

}
