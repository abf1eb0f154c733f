/*
 * Builds a WebLayout inside a Robolectric FragmentActivity and drives its MyBridgeWebView's
 * WebViewClient and WebChromeClient directly. It covers SSL errors, a JavaScript alert, a
 * geolocation prompt, and a page opened in a new window. The last test checks how MyBridgeWebView
 * handles touches when it sits in a ViewPager. setUp initialises AppContextHolder and MmkvUtils
 * before creating the layout, then sets the layout as the activity's content.
 */
package com.landefen.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.landefen.app.jsbridge.MyBridgeWebView;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.MmkvUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** WebLayout's page dialogs and SSL errors, and MyBridgeWebView's touches inside a ViewPager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebLayoutTest {

    private FragmentActivity activity;
    private WebLayout layout;
    private MyBridgeWebView webView;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MmkvUtils.init(app);
        activity = Robolectric.setupActivity(FragmentActivity.class);
        layout = new WebLayout(activity);
        activity.setContentView(layout);
        webView = layout.getWebView();
    }

    @Test
    public void sslErrorsAreCancelled() {
        final boolean[] cancelled = {false};
        // This anonymous handler only records whether cancel was called. The test passes no
        // SslError object, since only the cancel call is checked.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        webView.getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void alertAndGeolocationPromptShowDialogs() {
        final boolean[] confirmed = {false};
        // The receiver records the result JsResult reports. It reads true once the alert has been
        // confirmed.
        JsResult result = new JsResult(done -> confirmed[0] = done.getResult());
        // The alert must count as handled, be confirmed at once, and still show a dialog.
        assertTrue(webView.getWebChromeClient().onJsAlert(webView, "https://h5.example", "saved", result));
        assertTrue(confirmed[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The array starts as null so a callback that never runs can be told apart from one that
        // answers false.
        final Boolean[] allowed = {null};
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://h5.example",
                (origin, allow, retain) -> allowed[0] = allow);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the positive button posts its handling to the main looper, so the looper is
        // idled before the answer is read.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, allowed[0]);
    }

    @Test
    public void aPageOpenedInANewWindowLoadsInTheLayout() {
        // The message's obj carries a WebViewTransport. After onCreateWindow returns true and the
        // looper idles, the transport holds the new window's WebView.
        android.os.Message message = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        android.webkit.WebView.WebViewTransport transport = webView.new WebViewTransport();
        message.obj = transport;
        assertTrue(webView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView window = transport.getWebView();
        // The new window's client takes over the URL, returning true, and the layout's own web
        // view loads it instead.
        assertTrue(window.getWebViewClient().shouldOverrideUrlLoading(window, "https://h5.example/new"));
        assertEquals("https://h5.example/new", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aTouchInsideAViewPagerKeepsThePagerFromTakingTheGesture() {
        final boolean[] disallowed = {false};
        // The override records the last value that reached the pager through
        // requestDisallowInterceptTouchEvent. ViewGroup passes that request up its parents, so it
        // travels from the web view through the page to the pager.
        ViewPager pager = new ViewPager(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed[0] = disallow;
            }
        };
        // A separate MyBridgeWebView is used, not the layout's, so its parent chain is exactly the
        // page and then the pager.
        MyBridgeWebView inner = new MyBridgeWebView(activity);
        FrameLayout page = new FrameLayout(activity);
        page.addView(inner);
        pager.addView(page);
        long now = SystemClock.uptimeMillis();
        inner.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // ACTION_DOWN must ask the pager not to intercept. ACTION_UP must release that request
        // again.
        assertTrue(disallowed[0]);
        inner.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(disallowed[0]);
    }
}
