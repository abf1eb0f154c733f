/*
 * Runs one ApiRequest through ClientHolder's ProxyClient and converts the body with the request's
 * own converter, either blocking or through callbacks posted to the main thread. initialize must
 * be called first, because execute and enqueue both read the stored request.
 */
package com.landefen.app.library.http;

import android.os.Handler;
import android.os.Looper;

import com.landefen.app.library.http.wrap.InnerResponseCallback;

/**
 * The default Call: sends through ClientHolder's client and converts with the request's converter.
 */
public class ProxyCall<T> implements Call<T> {
    private ApiRequest request;

    @Override
    public Call<T> initialize(ApiRequest request) {
        this.request = request;
        return this;
    }

    @Override
    public T execute() throws Exception {
        return convert(ClientHolder.getClient().execute(request));
    }

    @Override
    public void enqueue(final Callback<T> callback) {
        // A handler on the main looper moves both outcomes off the thread the client calls back
        // on.
        final Handler main = new Handler(Looper.getMainLooper());
        ClientHolder.getClient().execute(request, new InnerResponseCallback() {
            @Override
            public void onFailure(final Throwable e) {
                main.post(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(ResponseBody body) {
                try {
                    final T result = convert(body);
                    main.post(() -> callback.onResponse(result));
                } catch (final Exception e) {
                    main.post(() -> callback.onFailure(e));
                }
            }
        });
    }

    private T convert(ResponseBody body) throws Exception {
        try {
            return request.getConverter().convert(body, request.getResponseType());
        } finally {
            // A pass-through body is read by the caller, who closes it.
            if (!(request.getConverter() instanceof PassThroughConverter)) {
                // Bodies of other converters are closed here after conversion, even when
                // conversion throws.
                body.close();
            }
        }
    }
}
