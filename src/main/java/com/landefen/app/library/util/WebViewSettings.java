/*
 * Applies one fixed set of WebSettings to a given WebView; a null view is skipped.
 */
package com.landefen.app.library.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The settings every app WebView gets: JavaScript, DOM storage, wide viewport, mixed content.
 */
public final class WebViewSettings {
    private WebViewSettings() {
    }

    public static void apply(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Access to files through file URLs is switched off.
        settings.setAllowFileAccess(false);
        // Compatibility mode lets a secure page load some insecure content, such as images, that
        // the stricter mode would block.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Fixing text zoom at 100 keeps page text from scaling with the system font size.
        settings.setTextZoom(100);
    }
}
