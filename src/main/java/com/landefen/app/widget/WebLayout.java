/*
 * Hosts a JS-bridge WebView in a frame, with a thin progress bar above it and, when a load reports
 * an error, an error page with retry inserted between the two. The page-start callback resets
 * progress and starts a main-thread ticker that every 20 ms moves the shown progress toward the
 * WebView's own progress scaled to 0..1000. The page-finish callback, or the ticker reaching the
 * end, hides the bar. Page start and finish are also recorded in a PageTracker, which answers
 * canGoBack. Most events go to an optional OnPageLoadListener, which also decides deep-link jumps
 * and extra request headers.
 */
package com.landefen.app.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;

import com.landefen.app.R;
import com.landefen.app.support.log.AppLogger;
import com.landefen.app.jsbridge.MyBridgeWebView;
import com.landefen.app.library.ui.listener.OnPageLoadListener;
import com.landefen.app.library.ui.widget.NumberProgressBar;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.PageTracker;
import com.landefen.app.library.util.WebViewSettings;
import com.landefen.app.library.util.DensityUtil;
import com.landefen.app.library.util.NetworkUtils;
import com.landefen.app.os.PrivacyStore;
import com.github.lzyzsd.jsbridge2.BridgeWebChromeClient;
import com.github.lzyzsd.jsbridge2.BridgeWebViewClient;
import com.galdetix.fasth5.FastH5WebViewClientWrap;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class WebLayout extends FrameLayout {

    private static final String TAG = "WebLayout";

    protected MyBridgeWebView webView;
    protected View errorView;
    protected View retryButton;
    /**
     * False after disableProgress; from then on the bar stays hidden and onLoadStarted starts no
     * ticker.
     */
    private boolean progressEnabled = true;
    private PageTracker pageTracker;
    /**
     * Added to the remaining-distance fraction on each tick; updateWebViewProgress sets it to 0.8
     * whenever it has a WebView.
     */
    private float progressWeight = 0.9f;
    /**
     * Body resent when retry reloads a failed URL; without it the retry does a plain load.
     */
    private byte[] postData;
    /**
     * Whether setWebViewProgress has made the bar visible, so it is shown once per run; hiding the
     * bar resets it.
     */
    private boolean progressShown;
    private ProgressHandler progressHandler = new ProgressHandler(this);
    public NumberProgressBar progressBar;
    /**
     * Bar scale. WebView progress from 0 to 100 is multiplied by 10 to match, which gives the
     * ticker finer steps.
     */
    private static final int MAX_PROGRESS = 1000;
    /**
     * progress is what the bar shows, targetProgress is the WebView's latest progress times 10,
     * and progressStep is the last tick's advance.
     */
    private int progress;
    private int targetProgress;
    private int progressStep;
    protected OnPageLoadListener pageLoadListener;

    /**
     * Main-thread ticker for the bar. It keeps only a weak reference, so queued messages do not
     * hold the layout, and it ignores messages once the layout is gone or its WebView released.
     */
    public static class ProgressHandler extends Handler {
        private long frameDelay = 20L;
        private WeakReference<WebLayout> layoutRef;

        public ProgressHandler(WebLayout layout) {
            super(Looper.getMainLooper());
            layoutRef = new WeakReference<>(layout);
        }

        /**
         * Starts a tick at once; any ticks already queued are removed when this one runs, so only
         * one chain continues.
         */
        public void sendProgress(WebView mWebView) {
            Message m = Message.obtain();
            m.what = 1;
            m.obj = mWebView;
            sendMessage(m);
        }

        /**
         * Queued without delay, so it runs before the tick that case 1 reschedules 20 ms later,
         * and its removeMessages ends the chain.
         */
        public void sendFinish() {
            Message m = Message.obtain();
            m.what = 2;
            sendMessage(m);
        }

        @Override
        public void handleMessage(Message msg) {
            final WebLayout layout = layoutRef.get();
            if (layout == null || layout.isWebViewReleased()) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    WebView webView = (WebView) msg.obj;
                    layout.setViewProgress(webView);
                    Message m = Message.obtain();
                    m.what = 1;
                    m.obj = webView;
                    // Dropping pending ticks before rescheduling keeps a single chain even if
                    // sendProgress is called again during a load.
                    removeMessages(1);
                    sendMessageDelayed(m, frameDelay);
                    break;
                }
                case 2:
                    removeMessages(1);
                    // Reports the finish with the WebView's current URL, which also records that
                    // URL in the page tracker again.
                    layout.onLoadFinished(layout.getWebView().getUrl());
                    break;
                default:
                    break;
            }
        }
    }

    @NonNull
    private View.OnClickListener createRetryListener(final String failingUrl) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())) {
                    Toast.makeText(AppContextHolder.getContext(), "网络异常,请稍后再试",
                            Toast.LENGTH_SHORT).show();
                } else if (webView != null
                        && !TextUtils.isEmpty(failingUrl)) {
                    if (postData != null) {
                        webView.postUrl(failingUrl, postData);
                    } else {
                        webView.loadUrl(failingUrl);
                    }

                    errorView.setClickable(false);
                    retryButton.setClickable(false);
                }
            }
        };
    }

    private void initViews(Context context) {
        //初始化顺序不能乱动，因为有addView
        initWebView(context);
        // The bar is added after the WebView so it draws on top of it. The client setup needs the
        // WebView and returns early if creating it failed.
        initProgressBar(context);
        setupWebChromeClient();
        initPageTracker();
    }

    public WebLayout(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public WebLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WebLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * setOnPageLoadListener also hands its listener to the tracker, so a listener set after
     * construction still reaches it.
     */
    private void initPageTracker() {
        pageTracker = new PageTracker();
        if (pageLoadListener != null) {
            pageTracker.setListener(pageLoadListener);
        }
    }

    /**
     * 设置进度.
     */
    private void setViewProgress(WebView mWebView) {
        // One tick: the step is the previous step times (remaining distance / 1000 +
        // progressWeight), with a floor of 5. With progressStep 5, progress 0, target 1000 and
        // weight 0.8 the factor is 1.8 and the step 9. With target 300 the factor is 1.1 and 5.5
        // truncates to 5, so the bar only speeds up while far behind.
        float residue = targetProgress - progress;
        float weight = 1f * residue / MAX_PROGRESS;
        weight = weight + progressWeight;
        int step = (int) Math.max(progressStep * weight, 5);
        this.progressStep = step;
        int next = progress + step;
        int threshold = MAX_PROGRESS - 10;
        // Within 10 of the end, the bar takes a full step only if the WebView has reached 100% or
        // the step stays at or below the target. Otherwise it creeps by half a step and cuts the
        // step by 0.8, and it stays put if even half a step would reach 990.
        if (next >= threshold) {
            //我们根据当前减去目标进度的值来判断下一步的操作，
            // 如果下一步与目标仍有一定的距离就渐渐增加一点
            if (next > targetProgress && targetProgress < MAX_PROGRESS) {
                int half = progress + step / 2;
                if (half < threshold) {
                    this.progress = half;
                    this.progressStep = (int) (progressStep * 0.8);
                }
            } else {
                this.progress = next;
            }
        } else {
            this.progress = next;
        }

        // Caps a full step that passed the end.
        if (this.progress > MAX_PROGRESS) {
            this.progress = MAX_PROGRESS;
        }

        updateWebViewProgress(mWebView);

        // 进度接近完成时结束并隐藏进度条
        if ((targetProgress == MAX_PROGRESS * 2 || targetProgress >= threshold || targetProgress == 0) && progress >= threshold) {
            // Ends the run once the shown progress is within 10 of the end and the target is at
            // least 990 or is 0. The finish message stops the ticker and reports the load
            // finished, and the reset to 0 makes setWebViewProgress keep the bar hidden.
            progressHandler.sendFinish();
            progress = 0;
            targetProgress = 0;
            progressBar.setVisibility(INVISIBLE);
        }
    }

    private void setupWebChromeClient() {
        if (webView == null) {
            return;
        }
        // Settings are applied and the WebViewClient is installed before the chrome client.
        WebViewSettings.apply(webView);
        initWebViewClient();
        webView.setWebChromeClient(new BridgeWebChromeClient(webView) {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Context context = view.getContext();
                // Only an Activity context gets a popup window; any other context falls back to
                // the base handling.
                if (context instanceof Activity) {
                    // The new window is a bare WebView returned through the transport. It is never
                    // added to the layout: its first page loads here and the window is dropped.
                    WebView webView = new WebView(view.getContext());
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView window, String url) {
                            view.loadUrl(url);
                            // destroy is posted so that it runs after this callback has returned.
                            view.post(window::destroy);
                            return true;
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(webView);
                    resultMsg.sendToTarget();
                    return true;
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("位置信息");
                builder.setMessage(origin + " 请求获取您的位置信息");
                builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A false third argument means the grant is not retained for the origin.
                        callback.invoke(origin, true, false);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                        dialog.dismiss();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a choice denies the request.
                        callback.invoke(origin, false, false);
                    }
                });
                builder.create().show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("alert");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                // The alert is confirmed right away, so the page script continues without waiting
                // for the user to close the dialog; returning true tells the WebView the alert was
                // handled here.
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                AppLogger.info(TAG, "onReceivedTitle : " + title);

                if (pageLoadListener != null) {
                    pageLoadListener.onReceivedTitle(view, title);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }
        });
    }

    /**
     * True when at least one activity handles the intent; a NullPointerException during the query
     * counts as no match.
     */
    public boolean canResolveIntent(final Context context, final Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            return !list.isEmpty();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Back navigation is decided by the page tracker, not the WebView history; without a WebView
     * it is false.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return pageTracker.canTrack(webView);
        }

        return false;
    }

    public void disableProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
        progressEnabled = false;
    }

    public MyBridgeWebView getWebView() {
        return webView;
    }


    /**
     * Inflated once and inserted at getChildCount() - 1, below the last child. With the WebView
     * and the progress bar as children, it covers the page while the bar stays on top.
     */
    protected void showErrorView(final String failingUrl) {
        if (errorView == null) {
            errorView = LayoutInflater.from(getContext()).inflate(R.layout.layout_webview_error, this, false);
            addView(errorView, getChildCount() - 1);
            retryButton = errorView.findViewById(R.id.btn_retry);
            // Each error binds the retry to its own failing URL. A later error reuses the view,
            // and binding it again makes it clickable again.
            errorView.setOnClickListener(createRetryListener(failingUrl));
            retryButton.setOnClickListener(createRetryListener(failingUrl));
        } else {
            retryButton.setOnClickListener(createRetryListener(failingUrl));
            errorView.setOnClickListener(createRetryListener(failingUrl));
        }
    }

    /**
     * The bar has a range of 0 to 1000 and no text, a gradient for the reached part and a
     * transparent rest, and is 2dp high across the full width.
     */
    protected void initProgressBar(Context context) {
        if (context == null) {
            return;
        }
        progressBar = new NumberProgressBar(context);
        progressBar.setMax(MAX_PROGRESS);
        progressBar.setProgressTextVisibility(NumberProgressBar.TEXT_INVISIBLE);
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.progress_bar_transparent2, null);
        progressBar.setGradientDrawable(drawable);
        progressBar.setUnreachedBarColor(Color.TRANSPARENT);
        addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(2f)));
    }

    protected void initWebView(Context context) {
        // A failure here is swallowed and leaves webView null; the client setup and the ticker
        // check for that.
        try {
            webView = new MyBridgeWebView(context);
            addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void initWebViewClient() {
        if (webView == null) {
            return;
        }
        BridgeWebViewClient client = new BridgeWebViewClient(webView) {

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.info(TAG, "onPageFinished");
                // Sets the target to the end so the ticker can finish, and records the page in the
                // tracker.
                onLoadFinished(url);
                super.onPageFinished(view, url);
                // A view that is not clickable means a new load or a retry was made, so the
                // successful load removes the error view. An error during it makes it clickable again.
                if (errorView != null && !errorView.isClickable()) {
                    removeView(errorView);
                    errorView = null;
                    retryButton = null;
                }

                if (pageLoadListener != null) {
                    pageLoadListener.onPageFinished(url);
                }
            }

            @Override
            public void onPageStarted(WebView mWebView, String url, Bitmap favicon) {
                super.onPageStarted(mWebView, url, favicon);
                // Any new load, not only a retry, marks the error view to go once a page finishes.
                if (errorView != null) {
                    errorView.setClickable(false);
                    retryButton.setClickable(false);
                }
                // Resets the progress state and starts the ticker for this load.
                onLoadStarted(mWebView, url);
                AppLogger.info(TAG, "onPageStarted : " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AppLogger.info(TAG, "failingUrl:" + failingUrl);
                // Shows the error page bound to this URL. It stays until a later load starts and
                // then finishes.
                showErrorView(failingUrl);

                if (pageLoadListener != null) {
                    pageLoadListener.onReceivedError();
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(webView, request, errorResponse);
                if (pageLoadListener != null) {
                    pageLoadListener.onReceivedHttpError(webView, request, errorResponse);
                }

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load, and the base client is not called.
                handler.cancel();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request's URL goes through the string overload so both callbacks follow one
                // rule; a missing URL lets the WebView load normally.
                if (request != null && request.getUrl() != null) {
                    String requestUrl = request.getUrl().toString();
                    return shouldOverrideUrlLoading(view, requestUrl);
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("yy://")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Any other non-http(s) URL, null included, is consumed. It is parsed as an intent
                // with the browsable category and started only if some activity handles it and the
                // listener allows it. A link no activity handles is reported as an uninstalled
                // app, and parse failures are ignored.
                if (!isHttpUrl(url)) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        if (canResolveIntent(AppContextHolder.getContext(), intent)) {
                            if (pageLoadListener != null
                                    && pageLoadListener.isDeeplinkWhite(intent)) {
                                // The new-task flag lets the activity start from a context that is
                                // not an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContextHolder.getContext().startActivity(intent);
                                pageLoadListener.onPageDeepLinkJump(url);
                            }
                        } else {
                            if (pageLoadListener != null) {
                                pageLoadListener.onDeepLinkAppUninstall(url);
                            }
                        }
                    } catch (Throwable t) {
                        // Do nothing
                    }

                    return true;
                } else if (pageLoadListener != null) {
                    // For http(s), non-empty headers from the listener reload the URL with them
                    // and consume the request; otherwise false lets the WebView load it.
                    Map<String, String> map = pageLoadListener.getHeaderMap(url);
                    if (map != null && !map.isEmpty()) {
                        view.loadUrl(url, map);
                        return true;
                    }
                }
                return false;
            }
        };

        // The client is wrapped only once privacy consent is stored; before that the plain client
        // is installed.
        if(PrivacyStore.isPrivacyAccepted()) {
            webView.setWebViewClient(new FastH5WebViewClientWrap(client));
        } else {
            webView.setWebViewClient(client);
        }
    }

    /**
     * True after destroyWebView or a failed creation; the progress ticker drops its messages then.
     */
    public boolean isWebViewReleased() {
        return webView == null;
    }

    /**
     * A case-sensitive prefix test on the scheme only.
     */
    public boolean isHttpUrl(final String url) {

        if (url == null) {
            return false;
        }

        if (url.startsWith("http:") || url.startsWith("https:")) {
            return true;
        }

        return false;
    }

    public void destroyWebView() {
        if (webView != null) {
            try {
                // Hands the view back to FastH5 first, then detaches it from this layout before
                // destroying it. If any step throws, the field keeps the reference.
                com.galdetix.fasth5.FastH5.recycleWebView(webView);
                removeView(webView);
                webView.removeAllViews();
                webView.freeMemory();
                webView.clearCache(false);
                webView.destroy();
                webView = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeWebView() {
        if (this.webView != null) {
            this.webView.onResume();
            // resumeTimers resumes JavaScript timers for all WebViews in the process, not only
            // this one.
            this.webView.resumeTimers();
        }
    }


    public void onLoadFinished(String url) {
        // Setting the target to the end lets the ticker run the bar out. The current progress is
        // shown now, which hides the bar if it is still at 0.
        targetProgress = MAX_PROGRESS;
        setWebViewProgress(progress);
        pageTracker.recordPageFinished(url);
    }

    public void onLoadStarted(WebView webview, String url) {
        // With progress enabled, the bar state is reset and the ticker restarted; the tracker and
        // listener are notified either way.
        if (progressEnabled) {
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progress = 0;
            targetProgress = 0;
            progressStep = 5;
            progressHandler.sendProgress(webview);
            // At progress 0 this hides the bar again; the first tick that moves progress above 0
            // shows it.
            updateWebViewProgress(webview);
        }
        pageTracker.recordPageStarted();
        if (pageLoadListener != null) {
            pageLoadListener.onPageStarted(url);
        }
    }

    public void setOnPageLoadListener(OnPageLoadListener listener) {
        this.pageLoadListener = listener;
        pageTracker.setListener(listener);
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    /**
     * Values strictly between 0 and 1000 are shown. 1000 or more fills the bar, queues the finish
     * message and hides the bar; 0 or less empties and hides it.
     */
    public void setWebViewProgress(int newProgress) {
        if (progressBar == null || !progressEnabled) {
            return;
        }

        if (newProgress > 0 && newProgress < MAX_PROGRESS) {
            if (!progressShown) {
                progressShown = true;
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        } else {
            if (newProgress >= MAX_PROGRESS) {
                progressBar.setProgress(MAX_PROGRESS);
                progressHandler.sendFinish();
            } else if (newProgress <= 0) {
                progressBar.setProgress(0);
            }
            progressBar.setVisibility(View.INVISIBLE);
            progressShown = false;
        }
    }

    public void updateWebViewProgress(WebView mWebView) {
        if (mWebView != null) {
            // Scales WebView progress from 0..100 to 0..1000; for example, 45 becomes a target of
            // 450.
            targetProgress = mWebView.getProgress() * 10;
            progressWeight = 0.8f;
            setWebViewProgress(progress);
        } else {
            // Without a WebView only the weight changes, to 0.9.
            progressWeight = 0.9f;
        }
    }

}
