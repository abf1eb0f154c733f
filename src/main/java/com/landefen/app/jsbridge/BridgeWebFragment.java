/*
 * Hosts a web page inside a fragment and connects it to native code through a JavaScript bridge.
 * onCreate reads the arguments built by newInstance, onCreateView wires the views and the bridge
 * handler, and onViewCreated loads the page. Native events reach the page through callJsMethod:
 * lifecycle, hidden and user-visible changes become visibility and exposure calls, and EventBus
 * sign-in and setting events become login and setting calls. A back press goes first to the page
 * when it asked to intercept it, then to the web history, and finally closes the activity.
 */
package com.landefen.app.jsbridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.landefen.app.R;
import com.landefen.app.account.event.SignInResultEvent;
import com.landefen.app.jsbridge.event.AppSettingChangedEvent;
import com.landefen.app.jsbridge.taro.TaroSystemInfo;
import com.landefen.app.library.http.RequestHelper;
import com.landefen.app.library.ui.fragment.BaseFragment;
import com.landefen.app.library.ui.listener.OnPageLoadListener;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.DensityUtil;
import com.landefen.app.library.util.JsonUtil;
import com.landefen.app.library.util.NetworkUtils;
import com.landefen.app.library.util.StatusBarUtil;
import com.landefen.app.library.util.UrlUtils;
import com.landefen.app.os.ActivityMonitor;
import com.landefen.app.core.device.DeviceInfo;
import com.landefen.app.support.log.AppLogger;
import com.landefen.app.user.UserPrefs;
import com.landefen.app.widget.TitleBarWithClose;
import com.landefen.app.widget.TwoBallHeader;
import com.landefen.app.widget.WebLayout;
import com.github.lzyzsd.jsbridge2.CallBackFunction;
import com.google.gson.JsonObject;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * H5容器
 */
public class BridgeWebFragment extends BaseFragment {
    private static final String TAG = "BridgeWebFragment";

    private static final String URL_KEY = "url";
    private static final String CONFIG_KEY = "param_web_config";

    /**
     * Minimum gap in ms between a load or exposure and the next exposure notification; see
     * notifyPageExposed.
     */
    private static final long EXPOSURE_INTERVAL_MS = 500;
    /**
     * Address to load. After initData it may carry the common query parameters, and
     * loadConfiguredUrl compares it with the WebView's current address.
     */
    private String url;

    private WebLayout webLayout;
    private MyBridgeWebView webView;
    private SmartRefreshLayout refreshLayout;
    private TwoBallHeader refreshHeader;
    private TitleBarWithClose titleBar;

    private JsBridgeController bridgeController;

    private Handler handler;

    private View rootView;
    /**
     * Time in ms of the last load or exposure notification. Zero makes the next notifyPageExposed
     * fire at once.
     */
    private long lastLoadTime = 0;

    /**
     * Last visibility constant sent to the page, or the value set in onCreateView from the
     * user-visible hint; getVisibility returns it.
     */
    private int visibility;
    /**
     * Options from the arguments, or null when none were passed. With null the title bar stays
     * hidden, no headers or common parameters are used and long presses are consumed.
     */
    private WebConfig config;

    private void onTitleBarClick(View v) {
        handleBack(BridgeConstant.BACK_FROM_TITLE_BAR);
    }

    /**
     * Puts the arguments in a Bundle so they are kept when the fragment is re-created. config is
     * optional and is left out of the bundle when null.
     */
    public static BridgeWebFragment newInstance(String url, WebConfig config) {
        Bundle bundle = new Bundle();
        bundle.putString(URL_KEY, url);
        if (config != null) {
            bundle.putParcelable(CONFIG_KEY, config);
        }
        BridgeWebFragment fragment = new BridgeWebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Empty hook run when the page starts loading; subclasses override it, as they do
     * onLoadFinished and onLoadError.
     */
    protected void onLoadStarted() {
    }

    protected void onLoadFinished() {
    }

    protected void onLoadError() {
    }

    /**
     * Takes the common request parameters and removes timestamp. It adds statusBarHeight converted
     * from px to dp, and adds ticket and uid only when the stored values are non-empty.
     */
    public static Map<String, String> buildCommonParams() {
        Map<String, String> commonParams = RequestHelper.getCommonParams();
        commonParams.remove("timestamp");

        commonParams.put("statusBarHeight",
                String.valueOf(DensityUtil.px2dp(AppContextHolder.getContext(), StatusBarUtil.getStatusBarHeight())));

        String ticket = UserPrefs.getString("draw-Ticket");
        if (!TextUtils.isEmpty(ticket)) {
            commonParams.put("ticket", ticket);
        }

        String uid = DeviceInfo.getUid();
        if (!TextUtils.isEmpty(uid)) {
            commonParams.put("uid", uid);
        }
        return commonParams;
    }

    private void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    /**
     * Must run after initViews has set webView and webLayout. Every page call arrives under the
     * single handler name jsCallJavaAllInOne, and the dispatcher passes it to the app handler.
     */
    private void setupWebView() {
        if (webView == null) {
            return;
        }
        bridgeController = new JsBridgeController(this);
        webView.registerHandler("jsCallJavaAllInOne",
                new BridgeDispatcher(new AppBridgeHandler(bridgeController, getActivity())));
        // With no config, or with forbidSysLongClick set, the listener returns true, so each long
        // press is consumed and the default long-press action does not run.
        if (config == null || config.forbidSysLongClick) {
            webView.setLongClickable(true);
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        } else {
            webView.setLongClickable(false);
        }

        webLayout.setOnPageLoadListener(new OnPageLoadListener() {
            @Override
            public void onPageFinished(String url) {
                BridgeWebFragment.this.onLoadFinished();
            }

            @Override
            public void onPageStarted(String url) {
                BridgeWebFragment.this.onLoadStarted();
            }

            @Override
            public void onReceivedError() {
                BridgeWebFragment.this.onLoadError();
            }

            // Each deep-link intent is reported as allowed, and the two deep-link callbacks below
            // do nothing.
            @Override
            public boolean isDeeplinkWhite(Intent intent) {
                return true;
            }

            @Override
            public void onPageDeepLinkJump(String url) {
            }

            @Override
            public void onDeepLinkAppUninstall(String appName) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Sets the page title only when autoTitle is on and the title differs from the
                // page's original address once both have their scheme stripped, so a bare address
                // is not shown as the title. An empty original address lets any non-empty title
                // through.
                if (config != null && config.autoTitle && titleBar != null && !TextUtils.isEmpty(title)) {
                    String originUrl = view.getOriginalUrl();
                    if (TextUtils.isEmpty(originUrl) || !UrlUtils.stripScheme(originUrl).equals(
                            UrlUtils.stripScheme(title))) {
                        titleBar.setTitle(title);
                    }
                }
            }

            @Override
            public void showCloseView() {
                if (titleBar != null) {
                    titleBar.showCloseButton();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {

            }

            // Returning null adds no headers here; config headers are passed only when a URL is
            // loaded.
            @Override
            public Map<String, String> getHeaderMap(String url) {
                return null;
            }
        });
    }

    /**
     * Parses the config's header JSON into a map. A null config gives null, which makes loads use
     * the plain loadUrl overload.
     */
    private Map<String, String> getHeaderParams() {
        if (config == null) {
            return null;
        }
        return JsonUtil.parseMap(config.header);
    }

    /**
     * Skipped unless the fragment is both visible and user-visible, so a hidden page gets no
     * setting changes. The page receives the current system info.
     */
    private void notifyAppSettingChanged() {
        if (!isVisible()) {
            return;
        }

        if (!isUserVisible()) {
            return;
        }
        callJsMethod("jsx_onAppSettingChanged", TaroSystemInfo.getSystemInfo());
    }

    /**
     * Returns true when the back press was handled here. If the page asked to intercept back, it
     * gets jsx_backHandle with the press type and decides what to do; otherwise the WebView goes
     * back one history step. Returns false when the fragment is not visible, the WebView is gone
     * or there is no history.
     */
    private boolean dispatchBackHandle(int type) {
        if (!isVisible() || webView == null) {
            return false;
        }

        if (bridgeController != null && bridgeController.isInterceptBack()) {
            JsonObject data = new JsonObject();
            data.addProperty("type", type);
            callJsMethod("jsx_backHandle", data);
            return true;
        }

        if (webLayout.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Uses the same visibility gate as notifyAppSettingChanged. The page gets the user parameters
     * when a local session exists, and an empty object otherwise.
     */
    private void notifyLoginChanged() {
        if (!isVisible()) {
            return;
        }

        if (!isUserVisible()) {
            return;
        }
        JsonObject data = new JsonObject();
        if (UserPrefs.hasLocalSession()) {
            UserPrefs.addUserParams(data);
        }
        callJsMethod("jsx_onLoginChanged", data);
    }

    /**
     * Pull-to-refresh and load-more start disabled; setRefreshEnabled can turn refresh on.
     */
    private void setupRefreshLayout() {
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableHeaderTranslationContent(false);
        refreshLayout.setEnabled(false);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableFooterTranslationContent(false);
        if (getActivity() != null) {
            refreshHeader = new TwoBallHeader(getActivity());
            refreshLayout.setRefreshHeader(refreshHeader);
        }
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Resetting the time lets the next exposure notification fire without waiting out
                // the interval.
                lastLoadTime = 0;
                onPullRefresh();
            }
        });
    }

    /**
     * Runs in onCreate, before any view exists. A missing url key gives an empty string, and with
     * no arguments url stays null.
     */
    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString(URL_KEY, "");
            config = bundle.getParcelable(CONFIG_KEY);
            AppLogger.debug(TAG, "initData: " + url + ", " + config);
        }

        // The parameters are appended once here, so loadConfiguredUrl compares addresses that
        // include them.
        if (config != null && config.appendCommonParams) {
            url = UrlUtils.appendParams(url, buildCommonParams());
        }
        // Main-looper handler for the delayed visibility checks; releaseResources clears it.
        handler = new Handler(Looper.getMainLooper());
    }

    protected void loadConfiguredUrl() {
        if (webView == null) {
            return;
        }
        String nowUrl = webView.getUrl();
        AppLogger.debug(TAG, "loadUrl, url = " + nowUrl + ", mUrl = " + url);
        // If the WebView already shows this exact address, the page is not reloaded and only an
        // exposure notification is attempted.
        if (TextUtils.equals(url, nowUrl)) {
            notifyPageExposed();
            return;
        }

        Map<String, String> params = getHeaderParams();
        AppLogger.debug(TAG, "loadUrl: " + url + ", " + params);
        if (params == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, params);
        }
        // Recording the load time holds back notifyPageExposed for the next 500 ms, so a resume
        // right after a load does not also report exposure.
        lastLoadTime = System.currentTimeMillis();
    }

    protected void notifyVisibilityChanged(int visibility) {
        this.visibility = visibility;
        JsonObject data = new JsonObject();
        data.addProperty("visibility", visibility);
        callJsMethod("jsx_onVisibilityChanged", data);
    }

    /**
     * Finishes the hosting activity when neither the page nor the web history took the back press.
     */
    public void handleBack(int type) {
        if (dispatchBackHandle(type)) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Destroys the WebView and drops pending delayed visibility checks. Setting handler to null
     * stops scheduleVisibilityUpdate from posting more. Exceptions here are only printed.
     */
    protected void releaseResources() {
        try {
            if (webLayout != null) {
                webLayout.destroyWebView();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports at once when any part of the WebView is on screen. Otherwise it checks again after
     * 100 ms and, if the WebView is still off screen, reports not visible whatever was requested.
     * After releaseResources the handler is null and nothing is reported.
     */
    protected void scheduleVisibilityUpdate(final boolean visible) {
        if (isWebViewOnScreen()) {
            dispatchVisible(visible);
        } else if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isWebViewOnScreen()) {
                        dispatchVisible(false);
                        return;
                    }
                    dispatchVisible(visible);
                }
            }, 100);
        }
    }

    /**
     * With a network, the page is asked to reinitialize and is told of the pull. The spinner is
     * stopped either way.
     */
    protected void onPullRefresh() {
        if (NetworkUtils.isNetworkAvailable(ActivityMonitor.getContext())) {
            callJsMethod("jsx_initPage", null);
            callJsMethod("jsx_onPullRefresh", null);
        }

        stopRefreshing();
    }

    /**
     * Loads the given address, with the config headers when there are any. Unlike
     * loadConfiguredUrl, it reloads even when that address is already shown.
     */
    public void loadUrl(String url) {
        Map<String, String> params = getHeaderParams();
        AppLogger.debug(TAG, "loadUrl: " + url + ", " + params);
        if (params == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, params);
        }
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Fires only when more than 500 ms have passed since the last load or exposure. Example: a
     * load at 1000 ms and a resume at 1300 ms give 300, so nothing is sent. A resume at 1600 ms
     * gives 600, so jsx_initPage and jsx_onPageExposed are sent and the time becomes 1600.
     */
    protected void notifyPageExposed() {
        if (Math.abs(System.currentTimeMillis() - lastLoadTime) > EXPOSURE_INTERVAL_MS) {
            callJsMethod("jsx_initPage", null);
            callJsMethod("jsx_onPageExposed", null);
            lastLoadTime = System.currentTimeMillis();
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        if (refreshLayout != null) {
            refreshLayout.setEnableRefresh(enabled);
            refreshLayout.setEnabled(enabled);
            refreshLayout.setEnableHeaderTranslationContent(enabled);
        }
    }

    /**
     * Becoming visible tells the page, attempts an exposure notification and resumes the WebView.
     * Becoming hidden only tells the page; the WebView is paused in onPause.
     */
    public void dispatchVisible(boolean isVisible) {
        if (isVisible) {
            notifyVisibilityChanged(BridgeConstant.IS_VISIBLE);
            notifyPageExposed();
            if (webLayout != null) {
                webLayout.resumeWebView();
            }
        } else {
            notifyVisibilityChanged(BridgeConstant.IS_NOT_VISIBLE);
        }
    }

    public void setHeaderColor(int color) {
        if (refreshHeader != null) {
            refreshHeader.setColor(color);
        }
    }

    public void setContainerBackgroundColor(int color) {
        if (refreshLayout != null) {
            refreshLayout.setBackgroundColor(color);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are handled.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == JsBridgeController.REQUEST_CHOOSE_IMAGE) {
            Uri uri = null;
            // With a multiple selection, only the last item's URI is left after the loop; a single
            // pick comes from getData.
            ClipData results = data.getClipData();
            if (results != null) {
                for (int i = 0; i < results.getItemCount(); i++) {
                    uri = results.getItemAt(i).getUri();
                }
            } else {
                uri = data.getData();
            }

            JsonObject params = new JsonObject();
            // Only the last path segment is sent, or an empty string when no URI was found.
            params.addProperty("path", uri == null ? "" : uri.getLastPathSegment());
            callJsMethod("jsx_onChoseImage", params);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bridge_web, container, false);
        initViews();
        // Starting visibility follows the user-visible hint, so getVisibility has a value before
        // any visibility callback.
        if (getUserVisibleHint()) {
            visibility = BridgeConstant.IS_VISIBLE;
        }
        // The check stops a second registration when the view is created again for the same
        // fragment instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistering before the WebView is released stops events from reaching a destroyed
        // page.
        EventBus.getDefault().unregister(this);
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown maps to visible. The actual report waits until the WebView is on screen.
        scheduleVisibilityUpdate(!hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webLayout != null) {
            webLayout.pauseWebView();
        }
        // The page is told it is hidden on every pause, and onResume may report it visible again
        // afterwards.
        notifyVisibilityChanged(BridgeConstant.IS_NOT_VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedSignInEvent(SignInResultEvent event) {
        if (event == null) {
            return;
        }
        notifyLoginChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only while the fragment is visible, so a hidden fragment does not report itself as
        // shown on resume.
        if (isVisible()) {
            dispatchVisible(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load happens only once the view hierarchy exists.
        loadConfiguredUrl();
    }

    /**
     * Sends a named call to the page with the data serialized as JSON. Without a WebView the call
     * is dropped, and the page's reply is only logged.
     */
    public void callJsMethod(String strMethod, JsonObject data) {
        if (webView == null) {
            return;
        }

        String strData = JsonUtil.toJson(data);
        AppLogger.info(TAG, getClass().getSimpleName() + " callJsMethod, method: " + strMethod + ", data: " + strData);
        webView.callHandler(strMethod, strData, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                AppLogger.info(TAG, getClass().getSimpleName() + " callHandler: " + data);
            }
        });
    }


    public int getVisibility() {
        return visibility;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // User-visible hints go through the same on-screen check as hidden changes.
        scheduleVisibilityUpdate(isVisibleToUser);
    }

    /**
     * Needs rootView from onCreateView. The title bar shows the config title and sends taps to
     * handleBack with the title-bar type; with no config, or with showTitleBar off, it is gone.
     */
    protected void initViews() {
        titleBar = rootView.findViewById(R.id.title_bar);
        refreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
        webLayout = rootView.findViewById(R.id.web_layout);
        webView = webLayout.getWebView();
        setupWebView();
        setupRefreshLayout();
        if (config != null && config.showTitleBar) {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setTitle(config.title);
            titleBar.setOnTitleClickListener(v -> onTitleBarClick(v));
        } else {
            titleBar.setVisibility(View.GONE);
        }

        // WebConfig decides immersive mode from the config, which may be null.
        if (WebConfig.isImmersiveStatusBar(config)) {
            StatusBarUtil.setTitleBarImmersive(titleBar);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppSettingChangedEvent(AppSettingChangedEvent event) {
        if (event == null) {
            return;
        }
        notifyAppSettingChanged();
    }

    /**
     * getGlobalVisibleRect returns true when any part of the WebView is visible on screen, not
     * necessarily all of it.
     */
    public boolean isWebViewOnScreen() {
        if (webView != null) {
            return webView.getGlobalVisibleRect(new Rect());
        }
        return false;
    }
}
