/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge2): the chrome client that goes with a
 * BridgeWebView. The bridge itself runs through BridgeWebViewClient; this keeps the view it serves.
 */
package com.github.lzyzsd.jsbridge2;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {

    protected final BridgeWebView webView;

    public BridgeWebChromeClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
