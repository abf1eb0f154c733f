/*
 * Adapts an OkHttp response body and its headers to the library's ResponseBody interface, passing
 * reads and close straight through.
 */
package com.landefen.app.library.http.wrap;

import com.landefen.app.library.http.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Headers;

public class OkHttpResponseBody implements ResponseBody {
    private final okhttp3.ResponseBody delegate;
    private final Headers responseHeaders;

    public OkHttpResponseBody(okhttp3.ResponseBody delegate, Headers responseHeaders) {
        this.delegate = delegate;
        this.responseHeaders = responseHeaders;
    }

    @Override
    public InputStream byteStream() {
        return delegate.byteStream();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public ResponseHeaders headers() {
        // Makes a new ResponseHeaders view on each call, over the same stored headers.
        return new ResponseHeaders(responseHeaders);
    }

    @Override
    public String string() throws IOException {
        // OkHttp's string reads the whole body and closes it, so it can be called only once and
        // cannot be mixed with byteStream.
        return delegate.string();
    }
}
