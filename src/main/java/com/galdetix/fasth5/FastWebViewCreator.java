/*
 * Factory that builds one WebView for the given context per call.
 */
package com.galdetix.fasth5;

import android.content.Context;
import android.webkit.WebView;

/**
 * 创建WebView池中的WebView，由接入方通过 WebConfig2.Builder.setWebViewCreator 提供
 */
public interface FastWebViewCreator {
    WebView create(Context context);
}
