/*
 * Keeps a single shared pool of prebuilt WebViews so a page can open without the cost of
 * constructing one. init fills a bounded idle queue with views made by the configured creator over
 * a MutableContextWrapper. obtain takes a queued view or builds a new one and points its wrapper
 * at the caller's context. recycle detaches a view, resets it, points the view back at the
 * application context and queues it again if there is room. init must run first; until it does,
 * obtain returns null and recycle does nothing.
 */
package com.galdetix.fasth5.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galdetix.fasth5.FastWebViewCreator;
import com.galdetix.fasth5.core.config.SdkConfig;
import com.galdetix.fasth5.core.util.Logger;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class WebViewPool {
    /**
     * Double-checked locking; volatile makes sure other threads see a fully built instance.
     */
    public static volatile WebViewPool instance;
    public FastWebViewCreator creator;
    /**
     * Used as a set of the views handed out by obtain; every value is Boolean.TRUE. recycle
     * accepts only views found here.
     */
    public HashMap<WebView, Object> activeViews = new HashMap<>();
    public LinkedBlockingQueue<WebView> idleQueue;
    /**
     * Taken from SdkConfig's thread count in init; it caps both the queue capacity and how many
     * recycled views are kept.
     */
    public int maxSize;

    public static WebViewPool getInstance() {
        if (instance == null) {
            synchronized (WebViewPool.class) {
                if (instance == null) {
                    instance = new WebViewPool();
                }
            }
        }
        return instance;
    }

    public WebView obtain(Context context) {
        if (context == null) {
            Logger.error("WebViewPool", "getWebView context is null");
            return null;
        }

        if (idleQueue == null) {
            Logger.error("WebViewPool", "removeWebView mWebViewQueue is null");
            return null;
        }

        // poll returns null when the queue is empty, in which case a new view is built below.
        WebView webView = idleQueue.poll();
        if (idleQueue.size() <= 0 || webView == null) {
            // A new view gets its own MutableContextWrapper so that recycle can later switch it to
            // the application context.
            webView = creator.create(new MutableContextWrapper(context));
            Logger.error("WebViewPool", "recreate WebView：" + idleQueue.size());
        } else {
            // Queued views were created over a MutableContextWrapper in init, so the cast holds;
            // rebinding it makes the view run under the caller's context.
            MutableContextWrapper mutableContextWrapper = (MutableContextWrapper) webView.getContext();
            mutableContextWrapper.setBaseContext(context);
            Logger.error("WebViewPool", "poll from queue：" + idleQueue.size());
        }
        activeViews.put(webView, Boolean.TRUE);
        return webView;
    }

    public void recycle(WebView webView) {
        if (webView == null) {
            Logger.error("WebViewPool", "removeWebView webView is null");
            return;
        }

        if (!activeViews.containsKey(webView)) {
            Logger.error("WebViewPool", "removeWebView not contains webView");
            return;
        }

        if (idleQueue == null) {
            Logger.error("WebViewPool", "removeWebView mWebViewQueue is null");
            return;
        }
        activeViews.remove(webView);
        // A View can have only one parent, so it is detached before it can be added to another
        // layout later.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        reset(webView);

        if (webView.getContext() instanceof MutableContextWrapper) {
            MutableContextWrapper mutableContextWrapper = (MutableContextWrapper) webView.getContext();
            // Points the wrapper back at the application context so that a queued view does not
            // keep the caller's Activity reachable.
            mutableContextWrapper.setBaseContext(mutableContextWrapper.getApplicationContext());
            // Once the queue already holds maxSize views, the recycled view is dropped rather than
            // queued; it has still been removed from activeViews.
            if (idleQueue.size() < maxSize) {
                idleQueue.offer(webView);
            }
            Logger.error("WebViewPool", "remove! " + idleQueue.size() + " mMaxSize:" + maxSize);
        }

        // A view whose context is an Activity fails the wrapper check above, so it is only logged
        // and never queued.
        if (webView.getContext() instanceof Activity) {
            Logger.error("WebViewPool", "Abandon this webview  ， It will cause leak if enqueue !");
        }
    }

    public void init(Context context) {
        int poolMaxSize = SdkConfig.getInstance().getThreadCount();
        FastWebViewCreator creator = SdkConfig.getInstance().getWebViewCreator();
        // The size check runs before the null checks. For example, a thread count of 3 gives a
        // queue capacity of 3 with 3 views built up front, and 13 throws.
        if (poolMaxSize > 12) {
            throw new IllegalArgumentException("init poolMaxSize over limit size");
        }
        if (context == null || creator == null) {
            Logger.error("WebViewPool", "init context or fastWebViewCreator may be null");
            return;
        }
        // A second init call leaves the existing pool and creator unchanged.
        if (idleQueue == null) {
            this.maxSize = poolMaxSize;
            this.creator = creator;
            // 用 MutableContextWrapper 包装，取用时再切换为实际上下文
            MutableContextWrapper application = new MutableContextWrapper(context);
            idleQueue = new LinkedBlockingQueue<>(poolMaxSize);
            for (int i = 0; i < poolMaxSize; i++) {
                WebView webView = this.creator.create(application);
                idleQueue.add(webView);
            }
        } else {
            Logger.warn("WebViewPool has init");
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public final void reset(WebView webView) {
        if (webView == null) {
            Logger.error("WebViewPool", "resetWebView webView is null");
            return;
        }
        // Stops the current page and clears the clients so the previous page's callbacks are no
        // longer reachable. It then clears the cache and history, restores the shared default
        // settings and loads about:blank, so the next user gets the same blank starting state.
        webView.loadUrl("");
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.clearCache(true);
        webView.clearHistory();
        //统一默认配置
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Text at 100 percent, the normal size.
        webView.getSettings().setTextZoom(100);
        webView.loadUrl("about:blank");
    }

}
