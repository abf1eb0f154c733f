/*
 * Wraps a caller's WebViewClient so the library can sit in the WebView's client slot. Almost every
 * callback is forwarded to innerClient. Both shouldInterceptRequest variants first ask innerClient
 * and then fall back to WebResourceInterceptor. Constructing a wrapper after a successful SDK init
 * also queues a cloud-config preload as a background task. When innerClient is null, void
 * callbacks do nothing, while callbacks with a return value, plus onSafeBrowsingHit, use the base
 * WebViewClient behavior.
 */
package com.galdetix.fasth5;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdetix.fasth5.core.SdkInitializer;
import com.galdetix.fasth5.core.cloud.CloudController;
import com.galdetix.fasth5.internal.intercept.WebResourceInterceptor;
import com.galdetix.fasth5.internal.thread.TaskRunner;

public class FastH5WebViewClientWrap extends WebViewClient {

    /**
     * Public and read on every callback, so replacing it takes effect from the next callback; null
     * is allowed.
     */
    public WebViewClient innerClient;

    public FastH5WebViewClientWrap(WebViewClient client) {
        innerClient = client;
        // Runs on every construction, so each new wrapper schedules another preloadAll; nothing is
        // scheduled before init or after a failed init.
        if (SdkInitializer.isInitialized() && !SdkInitializer.initFailed) {
            TaskRunner.execute(CloudController::preloadAll);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // With no inner client the call is dropped rather than passed to super; the other void
        // callbacks below follow the same rule.
        if (innerClient != null) {
            innerClient.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (innerClient != null) {
            innerClient.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (innerClient != null) {
            innerClient.onLoadResource(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (innerClient != null) {
            innerClient.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (innerClient != null) {
            innerClient.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (innerClient != null) {
            innerClient.onPageStarted(view, url, favicon);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (innerClient != null) {
            innerClient.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The two onReceivedError overloads are forwarded separately and neither is bridged to the
        // other, so innerClient receives whichever one the WebView calls.
        if (innerClient != null) {
            innerClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (innerClient != null) {
            innerClient.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (innerClient != null) {
            innerClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (innerClient != null) {
            innerClient.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (innerClient != null) {
            innerClient.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (innerClient != null) {
            innerClient.onReceivedSslError(view, handler, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (innerClient != null) {
            return innerClient.onRenderProcessGone(view, detail);
        }
        // The base implementation returns false, which under the platform contract lets the system
        // kill the app process after the renderer is gone.
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        if (innerClient != null) {
            innerClient.onSafeBrowsingHit(view, request, threatType, callback);
        } else {
            // Unlike the void callbacks, this one falls back to super, which applies the
            // platform's default safe-browsing interstitial.
            super.onSafeBrowsingHit(view, request, threatType, callback);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (innerClient != null) {
            innerClient.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (innerClient != null) {
            innerClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (innerClient != null) {
            innerClient.onUnhandledKeyEvent(view, event);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;
        if (innerClient != null) {
            // The caller's response wins, and the interceptor is asked only when innerClient is
            // null or returned null. A base WebViewClient inner client forwards this call to its
            // own string variant, not to the wrapper's.
            response = innerClient.shouldInterceptRequest(view, request);
        }
        if (response != null) {
            return response;
        }
        // getUrl returns a Uri that is turned into a string, so both variants reach the
        // interceptor with a plain URL string.
        return WebResourceInterceptor.intercept(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        if (innerClient != null) {
            response = innerClient.shouldInterceptRequest(view, url);
        }
        if (response != null) {
            return response;
        }
        // Follows the same order as the request variant: the inner client first, then the
        // interceptor with the raw URL.
        return WebResourceInterceptor.intercept(view, url);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (innerClient != null) {
            return innerClient.shouldOverrideKeyEvent(view, event);
        }
        // The base implementation returns false, so the WebView handles the key event itself.
        return super.shouldOverrideKeyEvent(view, event);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (innerClient != null) {
            return innerClient.shouldOverrideUrlLoading(view, request);
        }
        // The fallback returns false, letting the WebView load the URL itself instead of the app
        // handling it.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (innerClient != null) {
            return innerClient.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
