package com.zendevan.library1.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    /** The object the JSON describes, or null for empty or unreadable JSON. */
    public static <T> T toObj(String json, Class<T> type) {
        // Empty JSON and unreadable JSON both give null, so callers cannot tell them apart.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
