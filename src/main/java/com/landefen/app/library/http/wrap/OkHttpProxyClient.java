/*
 * Sends ApiRequest objects through OkHttp, either blocking or through an enqueued callback, and
 * returns the body wrapped as OkHttpResponseBody. Every call goes through buildRequest. It chooses
 * GET with query parameters or a PUT/POST body, copies the caller's valid headers, then sets the
 * Not header from ResponseConverter.isUseAes and the User-Agent from UserAgentHelper. The one
 * OkHttpClient built in the constructor shares a single WrapperCookieJar, so cookies set by one
 * response are sent with later matching requests.
 */
package com.landefen.app.library.http.wrap;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.landefen.app.library.http.ApiRequest;
import com.landefen.app.library.http.HostSettings;
import com.landefen.app.library.http.ProxyClient;
import com.landefen.app.library.http.ResponseBody;
import com.landefen.app.library.http.ResponseConverter;
import com.landefen.app.library.util.UserAgentHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * ProxyClient implementation backed by OkHttp.
 */
public class OkHttpProxyClient implements ProxyClient {
    /**
     * Content type for requests of type 2, whose JSON string is sent unchanged.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient client;


    /**
     * Body logging is decided once, here. The logging interceptor is added before the HostSettings
     * interceptor, so OkHttp runs it first.
     */
    public OkHttpProxyClient(boolean logDebug) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(logDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(interceptor);
        builder.cookieJar(new WrapperCookieJar());
        builder.addInterceptor(HostSettings.interceptor());
        client = builder.build();
    }

    /**
     * GET carries the params in the URL; POST and PUT send them as a body.
     */
    private Request buildRequest(@NonNull ApiRequest request) {
        final Request.Builder builder = new Request.Builder();
        // Any non-GET method other than PUT is sent as POST, with the parameters in the body and
        // the plain URL.
        if (request.getMethod() != ApiRequest.HttpMethod.GET) {
            RequestBody body = buildRequestBody(request);
            builder.method(request.getMethod() == ApiRequest.HttpMethod.PUT ? "PUT" : "POST", body)
                    .url(request.buildDefaultUrl());
        } else {
            builder.get()
                    .url(appendQueryParams(request));
        }

        // append headers
        if (request.getHeaders() != null) {
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                if (entry == null) {
                    continue;
                }

                if (!isValidHeader(entry.getKey(), entry.getValue())) {
                    continue;
                }

                // Removing before adding makes each caller header replace an earlier value of the
                // same name instead of sending both.
                builder.removeHeader(entry.getKey())
                        .addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Caller headers are applied first, so this step overrides any Not header the caller
        // supplied. With AES off it is set to 1, and with AES on it is removed.
        if (ResponseConverter.isUseAes()) {
            builder.removeHeader("Not");
        } else {
            builder.removeHeader("Not").addHeader("Not", "1");
        }

        // The User-Agent likewise overrides the caller's value, but only when the helper returns a
        // non-empty string.
        final String userAgent = UserAgentHelper.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            builder.removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent);
        }


        return builder.build();
    }

    private RequestBody buildRequestBody(ApiRequest request) {
        // Type 0 builds a URL-encoded form, type 2 sends getJson as a JSON body, and any other
        // type builds multipart form data from params and files.
        if (request.getType() == 0) {
            FormBody.Builder builder = new FormBody.Builder();
            if (request.getParams() != null) {
                for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                    // Null values are skipped, as in the multipart branch.
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }

                    builder.add(entry.getKey(), entry.getValue());
                }
            }

            return builder.build();
        } else if (2 == request.getType()) {
            return RequestBody.create(JSON_MEDIA_TYPE, request.getJson());
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            if (request.getParams() != null) {
                for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            if (request.getFiles() != null) {
                for (Map.Entry<String, List<File>> entry : request.getFiles().entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    // Each file becomes its own part under the same key and is named after the
                    // file. For example, key "docs" with two files yields two parts named "docs".
                    // All parts are labelled application/zip whatever their content.
                    for (File file : entry.getValue()) {
                        builder.addFormDataPart(entry.getKey(), file.getName(),
                                RequestBody.create(MediaType.parse("application/zip"), file));
                    }
                }
            }

            return builder.build();
        }

    }

    /**
     * Both key and value must be non-empty and use only characters from 0x20 to 0x7e. A header
     * whose value has a newline or an accented letter is skipped rather than sent.
     */
    private boolean isValidHeader(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }

        int len = key.length();
        for (int i = 0; i < len; i++) {
            char ch = key.charAt(i);
            if (ch < '\u0020' || ch >= '\u007f') {
                // reject control characters, delete and non-ASCII characters
                return false;
            }
        }

        len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            if (ch < '\u0020' || ch >= '\u007f') {
                return false;
            }
        }

        return true;
    }

    @NonNull
    private Callback toOkHttpCallback(@NonNull final InnerResponseCallback responseCallback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseCallback != null) {
                    responseCallback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (responseCallback != null) {
                    // The body is wrapped unread and the status code is not checked, so HTTP error
                    // responses also arrive through onResponse. The receiver is responsible for
                    // closing the body.
                    responseCallback.onResponse(new OkHttpResponseBody(response.body(), response.headers()));
                }
            }
        };
    }

    /**
     * Appends params with '?' or '&' depending on an existing query; keys and values are
     * URL-encoded.
     */
    protected String appendQueryParams(ApiRequest request) {
        // For example, URL "/list" with params a=1 and b="x y" gives "/list?a=1&b=x%20y", and
        // "/list?p=2" gives "/list?p=2&a=1&b=x%20y". Params must be non-null here, and an empty
        // map leaves a trailing '?' or '&'.
        final int last = request.buildDefaultUrl().lastIndexOf("?");
        StringBuilder builder = new StringBuilder(request.buildDefaultUrl());
        if (last < 0) {
            builder.append('?');
        } else {
            builder.append('&');
        }
        // The counter puts '&' between pairs but not after the last pair.
        int size = request.getParams().size(), i = 0;
        for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
            builder.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
            if (++i != size) {
                builder.append('&');
            }
        }

        return builder.toString();
    }

    @Override
    public ResponseBody execute(@NonNull ApiRequest request) throws IOException {
        // Blocks the calling thread and returns any HTTP status as a body. The caller must close
        // the returned body.
        final Response response = client.newCall(buildRequest(request)).execute();
        return new OkHttpResponseBody(response.body(), response.headers());
    }

    @Override
    public void execute(@NonNull ApiRequest request, @NonNull InnerResponseCallback responseCallback) {
        // Returns at once. OkHttp invokes the callback later on its own worker thread.
        client.newCall(buildRequest(request)).enqueue(toOkHttpCallback(responseCallback));
    }
}
