/*
 * Turns a response body into the requested type with Gson. When the stored flag allows it, the
 * body is first read as a generic Response. If that Response's data field is a non-empty string,
 * the string is decrypted with SecJob.ALGORITHM_1 and parsed as a JSON object. A new object
 * holding code, message and the decrypted data is then deserialized in place of the raw body; any
 * other body is deserialized as it came.
 */
package com.landefen.app.library.http;

import android.text.TextUtils;

import com.landefen.app.library.http.bean.Response;
import com.landefen.app.library.http.exception.ConvertException;
import com.landefen.app.library.security.SecJob;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.JsonUtil;
import com.landefen.app.library.util.MmkvUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * <P>响应的转换类
 */
public class ResponseConverter implements Converter {

    /**
     * Key in the default MMKV store. isUseAes reads it with a default of true, so decryption is
     * attempted until setUseAes(false) has been stored.
     */
    private static final String KEY_USE_AES = "key_debug_use_a";

    public static void setUseAes(boolean isUseAes) {
        MmkvUtils.putDefaultBoolean(KEY_USE_AES, isUseAes);
    }

    public static boolean isUseAes() {
        return MmkvUtils.getDefaultBoolean(KEY_USE_AES, true);
    }

    private Gson gson;

    public ResponseConverter(Gson gson) {

        this.gson = gson;

    }

    @Override
    public <T> T convert(ResponseBody responseBody, Type type) throws ConvertException {
        String response = null;
        try {
            // The body is read once and kept in response, so a later parse error can report the
            // raw text.
            response = responseBody.string();
            if (!isUseAes()) {
                return gson.fromJson(response, type);
            }
            Response commonResponse = JsonUtil.fromJson(response, Response.class);
            // Only a string data is encrypted; an object or array came as plain JSON.
            if (commonResponse == null || !(commonResponse.getData() instanceof String)
                    || TextUtils.isEmpty((CharSequence) commonResponse.getData())) {
                return gson.fromJson(response, type);
            }
            String decryptedData = SecJob.decrypt(AppContextHolder.getContext(), (String) commonResponse.getData(), SecJob.ALGORITHM_1);
            JsonObject common = new JsonObject();
            common.addProperty("code", commonResponse.getCode());
            common.addProperty("message", commonResponse.getMessage());
            common.add("data", JsonUtil.fromJson(decryptedData, JsonObject.class));
            return gson.fromJson(common, type);
        } catch (IOException e) {
            throw new ConvertException(e);
        } catch (JsonSyntaxException e) {
            ConvertException convertException = new ConvertException(e);
            convertException.setResponse(response);
            throw convertException;
        }
    }

}
