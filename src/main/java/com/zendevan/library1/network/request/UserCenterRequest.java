/*
 * Wraps one OkHttp POST whose body is the JSON of a parameter map. The Builder collects the url
 * and params, and buildPostJson fixes them into the request. execute sends it through the shared
 * OKHttpClientManager client. On the network thread, a non-2xx status or a decoding failure
 * becomes onError, and a readable body becomes an object of the callback's responseType. Every
 * result is posted to the main looper, so the callbacks run on the main thread.
 */
package com.zendevan.library1.network.request;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zendevan.library1.UserCenterConfig;
import com.zendevan.library1.network.OKHttpClientManager;
import com.zendevan.library1.network.callback.JsonCallback;
import com.zendevan.library1.util.UcLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** A JSON POST to the passport server; its answer reaches the callback on the main thread. */
public class UserCenterRequest {
    private static final Gson GSON = new Gson();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Request request;

    private UserCenterRequest(Request request) {
        this.request = request;
    }

    public void execute(final JsonCallback callback) {
        UcLog.i("request " + request.url());
        OKHttpClientManager.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object decoded;
                // Try-with-resources closes the response, and with it the body, on every path.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // Decoding sits inside the try, so malformed JSON, which Gson reports with a
                    // runtime exception, reaches onError instead of escaping on the network
                    // thread.
                    decoded = GSON.fromJson(r.body().string(), callback.responseType());
                } catch (Exception e) {
                    MAIN.post(() -> callback.onError(e));
                    return;
                }
                MAIN.post(() -> callback.onResponse(decoded));
            }
        });
    }

    public static class Builder {
        private String url;
        private final Map<String, Object> params = new HashMap<>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** The request's own params, plus the app id (mid) that every request carries. */
        public Builder addCommonParamV3New(Map<String, Object> params) {
            // mid is put before the caller's params, so a "mid" key in those params overrides it.
            this.params.put("mid", UserCenterConfig.MID);
            this.params.putAll(params);
            return this;
        }

        public UserCenterRequest buildPostJson() {
            // The params are serialized here, so changes made to the map after building don't
            // reach the request.
            RequestBody body = RequestBody.create(GSON.toJson(params), MediaType.get("application/json; charset=utf-8"));
            return new UserCenterRequest(new Request.Builder().url(url).post(body).build());
        }
    }
}
