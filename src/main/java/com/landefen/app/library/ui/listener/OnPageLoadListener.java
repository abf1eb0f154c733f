/*
 * Callback contract for a host of an Android WebView: page start, finish, title and error events.
 * Deep-link decisions and failures are reported here too, and the host supplies extra request
 * headers for a given URL through getHeaderMap.
 */
package com.landefen.app.library.ui.listener;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

public interface OnPageLoadListener {
    void showCloseView();

    boolean isDeeplinkWhite(Intent intent);

    void onReceivedTitle(WebView view, String title);

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onReceivedError();

    void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

    void onPageDeepLinkJump(String deepLink);

    void onDeepLinkAppUninstall(String packageName);

    Map<String, String> getHeaderMap(String url);
}
