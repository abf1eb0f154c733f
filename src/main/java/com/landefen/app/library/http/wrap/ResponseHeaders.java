/*
 * Read-only wrapper over OkHttp Headers, so callers read response headers without touching OkHttp
 * types.
 */
package com.landefen.app.library.http.wrap;

import java.util.List;
import java.util.Set;

import okhttp3.Headers;

public class ResponseHeaders {
    private final Headers headers;

    public ResponseHeaders(Headers headers) {
        this.headers = headers;
    }

    /**
     * OkHttp matches names case-insensitively. getHeader returns the last value for a name, or
     * null when the name is absent.
     */
    public String getHeader(String name) {
        return this.headers.get(name);
    }

    public String nameAt(int i) {
        return this.headers.name(i);
    }

    public Set<String> names() {
        return this.headers.names();
    }

    public int size() {
        return this.headers.size();
    }

    public String valueAt(int i) {
        return this.headers.value(i);
    }

    public List<String> valuesOf(String name) {
        return this.headers.values(name);
    }
}
