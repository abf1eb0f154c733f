/*
 * Receives either a failure or a response body from an asynchronous request.
 */
package com.landefen.app.library.http.wrap;

import com.landefen.app.library.http.ResponseBody;

public interface InnerResponseCallback {
    void onFailure(Throwable e);

    void onResponse(ResponseBody body);
}
