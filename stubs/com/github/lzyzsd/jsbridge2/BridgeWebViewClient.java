/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge2): the WebViewClient that carries the
 * bridge. The page signals "yy://__QUEUE_MESSAGE__/" when it has queued messages and answers the fetch with
 * "yy://return/_fetchQueue/<url-encoded JSON array>"; on each page finish the bridge script is injected.
 */
package com.github.lzyzsd.jsbridge2;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(BridgeWebView.RETURN_PREFIX)) {
            webView.handlerReturnData(url);
            return true;
        }
        if (url.startsWith(BridgeWebView.SCHEME)) {
            webView.flushMessageQueue();
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return request != null && request.getUrl() != null
                && shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.injectBridgeScript();
    }
}
