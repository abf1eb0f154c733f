/*
 * Static entry point of the WebView library. init keeps a weak reference to the context and hands
 * the config to SdkInitializer, obtainWebView and recycleWebView borrow and return pooled
 * WebViews, and preload fetches a page ahead of use. Methods that take a context, URL or WebView,
 * other than init, log a warning and return on null instead of throwing.
 */
package com.galdetix.fasth5;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.galdetix.fasth5.core.PreloadHelper;
import com.galdetix.fasth5.core.SdkInitializer;
import com.galdetix.fasth5.core.WebViewPool;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.util.Logger;

import java.lang.ref.WeakReference;

/**
 * WebView 相关操作接口
 */
public class FastH5 {

    /**
     * Weak so the library does not keep an Activity alive; it stays null until init runs.
     */
    public static WeakReference<Context> contextRef;

    /**
     * 提前执行初始化准备工作
     */
    public static void prepare() {
        CacheStore.prepare();
    }

    public static Context getContext() {
        if (contextRef == null) {
            return null;
        }
        // Returns null before init, or once the referenced context has been garbage collected.
        return contextRef.get();
    }

    /**
     * 从WebView池中获取一个WebView
     *
     * @param context 应用或Activity的上下文
     * @return WebView 获取到的WebView对象，context为空时返回null
     */
    public static WebView obtainWebView(Context context) {
        if (context == null) {
            Logger.warn("getWebView context is null");
            return null;
        }
        return WebViewPool.getInstance().obtain(context);
    }

    /**
     * 初始化配置
     *
     * @param context 应用或Activity的上下文
     * @param config  配置参数
     */
    public static void init(Context context, WebConfig2 config) {
        contextRef = new WeakReference<>(context);
        SdkInitializer.init(context, config);
    }

    /**
     * 预拉取页面
     *
     * @param context 应用或Activity的上下文
     * @param url     预加载的页面url
     */
    public static void preload(Context context, String url) {
        // An empty string is rejected the same way as null, since TextUtils.isEmpty covers both.
        if (context == null || TextUtils.isEmpty(url)) {
            Logger.warn("preLoad context or url may be null");
            return;
        }
        PreloadHelper.preload(context, url);
    }

    /**
     * 回收WebView
     *
     * @param webView 待回收的WebView
     */
    public static void recycleWebView(WebView webView) {
        if (webView == null) {
            Logger.warn("removeWebView webView is null");
            return;
        }
        WebViewPool.getInstance().recycle(webView);
    }
}
