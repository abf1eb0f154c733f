package com.galdetix.fasth5.internal.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A finished HTTP response with its body read.
 */
public class HttpResponse {
    private final int statusCode;
    private final byte[] body;
    private final String charset;
    private final String lastModified;

    public HttpResponse(int statusCode, byte[] body, String charset, String lastModified) {
        this.statusCode = statusCode;
        this.body = body;
        this.charset = charset;
        this.lastModified = lastModified;
    }

    /** 2xx, or 304 (not modified: the cached copy is still good). */
    public boolean isSuccess() {
        // A 304 counts as success, so a caller has to look at the status code before it uses the
        // body.
        return (statusCode >= 200 && statusCode < 300) || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Each call returns a new stream from the first byte, so the body can be read more than once.
     */
    public InputStream getStream() {
        return new ByteArrayInputStream(body);
    }

    /** The charset named by Content-Type, UTF-8 when none. */
    public String getCharset() {
        return charset;
    }

    public String getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        // The body and charset are left out of the text.
        return "HttpResponse{statusCode=" + statusCode + ", lastModified=" + lastModified + "}";
    }
}
