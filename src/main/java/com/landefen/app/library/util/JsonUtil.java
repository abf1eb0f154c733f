package com.landefen.app.library.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Gson helpers. Malformed JSON throws JsonSyntaxException; null or empty text gives null.
 */
public final class JsonUtil {
    /**
     * One shared instance; Gson holds no per-call state, so concurrent calls may share it.
     */
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> cls) throws JsonSyntaxException {
        return isEmpty(json) ? null : GSON.fromJson(json, cls);
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> cls) throws JsonSyntaxException {
        // getParameterized builds List<cls> at run time, so the elements come back as cls rather
        // than maps.
        return isEmpty(json) ? null : GSON.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }

    /** A JSON object as a map: strings stay strings, numbers come back as Double. */
    public static <T> Map<String, T> parseMap(String json) throws JsonSyntaxException {
        // Parsed as Map<String, Object>. The caller's T is unchecked, so a wrong T fails only
        // where a value is used.
        return isEmpty(json) ? null : GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    private static boolean isEmpty(String json) {
        // Text made only of whitespace also counts as empty and gives null.
        return json == null || json.trim().isEmpty();
    }
}
