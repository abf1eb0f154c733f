/*
 * Performs GET requests for the SDK over one lazily built OkHttp client that carries the
 * HostSettings interceptor. Each get derives a client with its own time-outs from the shared one,
 * reads the whole body, and returns the status, bytes, charset and Last-Modified as an
 * HttpResponse. It returns null when the call throws.
 */
package com.galdetix.fasth5.internal.net;

import android.text.TextUtils;

import com.galdetix.fasth5.core.util.Logger;
import com.landefen.app.library.http.HostSettings;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP GET of the SDK, through OkHttp.
 */
public class HttpClient {
    private static volatile OkHttpClient shared;

    /**
     * Double-checked locking on the volatile field builds the client only once, even when several
     * threads ask for it at the same time.
     */
    static OkHttpClient shared() {
        if (shared == null) {
            synchronized (HttpClient.class) {
                if (shared == null) {
                    shared = new OkHttpClient.Builder().addInterceptor(HostSettings.interceptor()).build();
                }
            }
        }
        return shared;
    }

    /**
     * GETs the url, asking with If-Modified-Since when lastModified is given; null when the request
     * fails (no connection, time-out, bad url).
     */
    public HttpResponse get(String url, String lastModified, int timeoutMs) {
        try {
            // newBuilder keeps the shared client's connection pool and interceptor while setting
            // this call's limits; timeoutMs applies both to connecting and to waiting for data.
            OkHttpClient client = shared().newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            Request.Builder request = new Request.Builder().url(url);
            // A non-empty lastModified makes the request conditional, so an unchanged resource
            // answers 304, which HttpResponse counts as success.
            if (!TextUtils.isEmpty(lastModified)) {
                request.header("If-Modified-Since", lastModified);
            }
            try (Response response = client.newCall(request.build()).execute()) {
                ResponseBody body = response.body();
                MediaType type = body == null ? null : body.contentType();
                // A response without a body becomes an empty array. The charset falls back to
                // UTF-8 when Content-Type is absent or names none. The response closes once its
                // bytes are copied.
                return new HttpResponse(response.code(), body == null ? new byte[0] : body.bytes(),
                        (type == null ? StandardCharsets.UTF_8 : type.charset(StandardCharsets.UTF_8)).name(),
                        response.header("Last-Modified"));
            }
        } catch (Exception e) {
            Logger.error("HttpClient", "get failed " + url + ": " + e);
            return null;
        }
    }
}
