/*
 * Sends one ApiRequest either blocking, returning its body, or asynchronously, reporting to an
 * InnerResponseCallback.
 */
package com.landefen.app.library.http;

import com.landefen.app.library.http.wrap.InnerResponseCallback;

import java.io.IOException;

/**
 * Sends an ApiRequest, blocking or asynchronously.
 */
public interface ProxyClient {
    ResponseBody execute(ApiRequest request) throws IOException;

    void execute(ApiRequest request, InnerResponseCallback callback);
}
