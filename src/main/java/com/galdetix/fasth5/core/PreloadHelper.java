package com.galdetix.fasth5.core;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.galdetix.fasth5.core.util.Logger;
import com.galdetix.fasth5.core.util.TrackUtil;

public class PreloadHelper {
    /**
     * Warms a page by loading it in a pooled WebView. The view is not recycled here, so it stays
     * in the pool's active set.
     */
    public static void preload(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            Logger.warn("preload url or fastH5Config may be null");
            return;
        }
        // The pool returns null when it has not been initialised or the context is null.
        WebView webView = WebViewPool.getInstance().obtain(context);
        if (webView == null) {
            Logger.warn("preload WebViewPool not initialised");
            return;
        }
        webView.loadUrl(url);
        TrackUtil.track("preload_page");
    }
}
