/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge2): the answer to one bridge call, in either
 * direction (native to page, page to native).
 */
package com.github.lzyzsd.jsbridge2;

public interface CallBackFunction {

    void onCallBack(String data);
}
