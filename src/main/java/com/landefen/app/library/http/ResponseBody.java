package com.landefen.app.library.http;

import com.landefen.app.library.http.wrap.ResponseHeaders;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body with its headers, independent of the HTTP client underneath.
 */
public interface ResponseBody {
    InputStream byteStream();

    /**
     * ProxyCall calls this after conversion, except for pass-through bodies, which the caller
     * closes.
     */
    void close();

    ResponseHeaders headers();

    String string() throws IOException;
}
