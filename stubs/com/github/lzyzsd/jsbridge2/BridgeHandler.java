/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge2), which is not served: a handler that the
 * page calls by name through WebViewJavascriptBridge.callHandler(name, data, callback).
 */
package com.github.lzyzsd.jsbridge2;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
