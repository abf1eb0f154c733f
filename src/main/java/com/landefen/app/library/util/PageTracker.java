package com.landefen.app.library.util;

import android.webkit.WebView;

import com.landefen.app.library.ui.listener.OnPageLoadListener;

/**
 * Follows a WebView's page loads for WebLayout: once a page past the first has finished loading,
 * it asks the listener to show the close button; it also says whether back has an earlier page.
 */
public class PageTracker {
    private OnPageLoadListener listener;
    private String firstUrl;
    private boolean closeShown;

    public void setListener(OnPageLoadListener listener) {
        this.listener = listener;
    }

    public void recordPageStarted() {
        // nothing to record until the page has finished
    }

    public void recordPageFinished(String url) {
        // The first finished URL is the reference. A later, different URL means the user has
        // navigated on.
        if (firstUrl == null) {
            firstUrl = url;
        } else if (!closeShown && url != null && !url.equals(firstUrl) && listener != null) {
            // Set before the call, so the close button is requested at most once per tracker.
            closeShown = true;
            listener.showCloseView();
        }
    }

    /** True when the WebView has an earlier page to go back to. */
    public boolean canTrack(WebView webView) {
        return webView != null && webView.canGoBack();
    }
}
