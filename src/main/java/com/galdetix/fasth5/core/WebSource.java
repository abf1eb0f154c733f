/*
 * Holds one servable web resource (its stream, encoding, mime type, md5 key and length) and turns
 * it into a WebResourceResponse for a WebView. The setters for encoding and mime type ignore empty
 * values, so an earlier value survives an empty one.
 */
package com.galdetix.fasth5.core;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class WebSource {

    public String md5;
    public InputStream inputStream;
    public String encoding;
    public String mimeType;
    /**
     * Filled by callers from stream.available() when the source is built; toWebResourceResponse
     * does not read it.
     */
    public int byteCount;


    public String getEncoding() {
        return this.encoding;
    }


    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }


    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }


    public void setEncoding(String encoding) {
        // A null or empty encoding is ignored, so the field keeps its earlier value, which may
        // still be null.
        if (TextUtils.isEmpty(encoding)) {
            return;
        }

        this.encoding = encoding;
    }


    public InputStream getInputStream() {
        return this.inputStream;
    }

    /****
     * 资源唯一性 Md5
     * @param md5
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getMd5() {
        return md5;
    }

    public void setMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return;
        }

        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public WebResourceResponse toWebResourceResponse() {

        try {
            // Returns null when there is no stream, when the stream reports 0 bytes available, or
            // when available() throws.
            if (getInputStream() == null) {
                return null;
            }

            if (getInputStream().available() <= 0) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        WebResourceResponse response = null;
        // From API 21 the full constructor is used to give status 200 and CORS headers that allow
        // any origin to read the resource; older APIs only accept the mime type, encoding and
        // stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("Access-Control-Allow-Origin", "*");
            map.put("Access-Control-Allow-Headers", "Content-Type");
            response = new WebResourceResponse(getMimeType(), getEncoding(), HttpURLConnection.HTTP_OK, "OK", map, getInputStream());
        } else {
            response = new WebResourceResponse(getMimeType(), getEncoding(), getInputStream());
        }

        return response;
    }

    @Override
    public String toString() {
        return "WebSource{" +
                "md5='" + md5 + '\'' +
                ", inputStream=" + inputStream +
                ", encoding='" + encoding + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", byteCount=" + byteCount +
                '}';
    }
}
