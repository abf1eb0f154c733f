/*
 * Gives bridge methods a narrow set of actions on the BridgeWebFragment that hosts the page. Each
 * action takes the fragment from a weak reference and does nothing once it has been collected, so
 * the controller never keeps a destroyed fragment alive. The back-interception flag is only stored
 * here for isInterceptBack to read.
 */
package com.landefen.app.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.landefen.app.R;
import com.landefen.app.widget.WebLayout;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

/**
 * What the bridge methods may do to the page's container: navigation, refresh, the image picker and
 * events to the page. Holds the fragment weakly.
 */
public class JsBridgeController {

    /** The request code BridgeWebFragment.onActivityResult takes as the image picker's result. */
    static final int REQUEST_CHOOSE_IMAGE = 1;

    private final WeakReference<BridgeWebFragment> fragmentRef;
    /**
     * Set through setNeedInterceptBack and read through isInterceptBack; nothing in this class
     * acts on it.
     */
    private boolean needInterceptBack;

    public JsBridgeController(BridgeWebFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    private BridgeWebFragment fragment() {
        return fragmentRef.get();
    }

    public void chooseImage() {
        BridgeWebFragment fragment = fragment();
        // isAdded is checked because starting an activity for a result from a fragment that is not
        // attached throws. The picker's result returns to the fragment under REQUEST_CHOOSE_IMAGE.
        if (fragment != null && fragment.isAdded()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // A chooser with no title lets the user pick which app supplies the image.
            fragment.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CHOOSE_IMAGE);
        }
    }

    public void closeWindow() {
        BridgeWebFragment fragment = fragment();
        Activity activity = fragment == null ? null : fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /** Loads the page that is showing again. */
    public void forceLoad() {
        BridgeWebFragment fragment = fragment();
        // getView is null before the fragment's view exists and after it is destroyed, and the
        // reload is skipped in both cases.
        View root = fragment == null ? null : fragment.getView();
        if (root != null) {
            // The current URL is loaded again through the fragment rather than through
            // WebView.reload.
            WebView webView = ((WebLayout) root.findViewById(R.id.web_layout)).getWebView();
            fragment.loadUrl(webView.getUrl());
        }
    }

    public void reLaunch(String url) {
        BridgeWebFragment fragment = fragment();
        if (fragment != null) {
            fragment.loadUrl(url);
        }
    }

    public void goBack() {
        BridgeWebFragment fragment = fragment();
        if (fragment != null) {
            // BACK_FROM_H5 tells handleBack that the page asked to go back, as opposed to
            // BACK_FROM_SYSTEM, which MainActivity sends for the back key.
            fragment.handleBack(BridgeConstant.BACK_FROM_H5);
        }
    }

    public void setNeedInterceptBack(boolean needInterceptBack) {
        this.needInterceptBack = needInterceptBack;
    }

    public boolean isInterceptBack() {
        return needInterceptBack;
    }

    /** BridgeConstant.IS_VISIBLE or IS_NOT_VISIBLE. */
    public int isPageVisible() {
        BridgeWebFragment fragment = fragment();
        // With no fragment the page counts as not visible.
        return fragment == null ? BridgeConstant.IS_NOT_VISIBLE : fragment.getVisibility();
    }

    public void setEnableRefresh(boolean enable) {
        BridgeWebFragment fragment = fragment();
        if (fragment != null) {
            fragment.setRefreshEnabled(enable);
        }
    }

    /** Colours as "#RRGGBB" / "#AARRGGBB"; an unreadable colour leaves that part as it is. */
    public void setRefreshColors(String backgroundColor, String ballColor) {
        BridgeWebFragment fragment = fragment();
        if (fragment == null) {
            return;
        }
        // Each colour is parsed in its own try, so a bad background colour still lets the ball
        // colour apply. Color.parseColor throws on null or a malformed value such as "#12".
        try {
            fragment.setContainerBackgroundColor(Color.parseColor(backgroundColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fragment.setHeaderColor(Color.parseColor(ballColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendEvent(String event, JsonObject data) {
        BridgeWebFragment fragment = fragment();
        if (fragment != null) {
            fragment.callJsMethod(event, data);
        }
    }
}
