/*
 * Drives BridgeWebActivity through H5Page. Each test opens the container with a URL and an
 * optional WebConfig, then plays WebViewClient callbacks and lifecycle steps by hand. It calls
 * bridge methods by their jsx_ names and reads the events native sends back to the page. The
 * WebView shadow named in @Config keeps javascript: loads instead of navigating, and that is how
 * replies and events can be seen at all. Checks come after H5Page.idle or an idleFor, so that work
 * posted to the main looper has run first.
 */
package com.landefen.app.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.landefen.app.R;
import com.landefen.app.account.event.SignInResultEvent;
import com.landefen.app.user.UserPrefs;
import org.robolectric.RuntimeEnvironment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The H5 container: loading, title bar, refresh, progress and errors, back, and the events to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = H5Page.ScriptShadowWebView.class)
public class BridgeWebActivityTest {

    @Before
    public void setUp() {
        // Runs before every test so the activity finds the application holders and stores set up,
        // as they would be after the app's start-up.
        H5Page.initApp();
    }

    @Test
    public void loadsTheUrlWithCommonParamsTicketAndHeadersWhenTheConfigAsks() {
        // The ticket is stored before the page opens, so the load URL can pick it up as
        // ticket=TK-1.
        UserPrefs.putString(UserPrefs.KEY_DRAW_TICKET, "TK-1");
        // setHeader takes JSON text mapping header names to values; X-Test must reach the load as
        // an additional HTTP header.
        H5Page page = H5Page.open("https://h5.example/home",
                WebConfig.create().setHeader("{\"X-Test\":\"1\"}"));
        String loaded = page.shadow.getLastLoadedUrl();
        // The URL had no query, so the common params must start one right after "?".
        assertTrue(loaded, loaded.startsWith("https://h5.example/home?"));
        assertTrue(loaded, loaded.contains("ticket=TK-1"));
        assertTrue(loaded, loaded.contains("statusBarHeight="));
        assertEquals("1", page.shadow.getLastAdditionalHttpHeaders().get("X-Test"));

        // Without a WebConfig nothing is added: no params, no ticket and no headers, so the load
        // URL equals the given one.
        H5Page plain = H5Page.open("https://h5.example/plain", null);
        assertEquals("https://h5.example/plain", plain.shadow.getLastLoadedUrl());
    }

    @Test
    public void titleBarShowsTheTitleAndACloseButtonOnceThePageHasNavigated() {
        // setAppendCommonParams(false) keeps the URL as given; the title bar is shown with a fixed
        // title rather than the page's.
        H5Page page = H5Page.open("https://h5.example/a",
                WebConfig.create().setShowTitleBar(true).setTitle("Docs").setAppendCommonParams(false));
        View titleBar = page.activity.findViewById(R.id.title_bar);
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals("Docs", ((TextView) titleBar.findViewById(R.id.tv_title_bar_title)).getText().toString());
        View close = titleBar.findViewById(R.id.tv_title_bar_close);
        // While only the first page has loaded, the close button stays hidden.
        assertFalse(close.getVisibility() == View.VISIBLE);

        // A finish on b, after opening a, counts as a navigation; idle lets the posted UI change
        // run before the close button is checked.
        page.client().onPageFinished(page.webView, "https://h5.example/b");
        H5Page.idle();
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void backGoesThroughHistoryThenToThePageWhenItInterceptsThenCloses() throws Exception {
        H5Page page = H5Page.open("https://h5.example/a", WebConfig.create().setShowTitleBar(true));
        // With history available, back is spent on WebView.goBack exactly once and the activity
        // stays open.
        page.shadow.setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, page.shadow.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        // History is switched off here, so every back after this would close the screen unless the
        // page intercepts it.
        page.shadow.setCanGoBack(false);

        // needIntercept 1 hands back presses to the page; the reply code 200 means the bridge
        // accepted the switch.
        assertEquals(200, page.call("jsx_onNeedInterceptBack", "{\"needIntercept\":1}").getInt("code"));
        // Three back sources follow (system back, the title bar's back and the page's own
        // jsx_goBack), and each must arrive as one jsx_backHandle event with its type, in this
        // order.
        page.activity.onBackPressed();
        page.activity.findViewById(R.id.tv_title_bar_back).performClick();
        page.call("jsx_goBack", null);
        List<JSONObject> backs = page.events("jsx_backHandle");
        assertEquals(3, backs.size());
        assertEquals(BridgeConstant.BACK_FROM_SYSTEM, backs.get(0).getInt("type"));
        assertEquals(BridgeConstant.BACK_FROM_TITLE_BAR, backs.get(1).getInt("type"));
        assertEquals(BridgeConstant.BACK_FROM_H5, backs.get(2).getInt("type"));
        assertFalse(page.activity.isFinishing());

        // needIntercept 0 gives back to native, and with no history left the next system back
        // finishes the activity.
        page.call("jsx_onNeedInterceptBack", "{\"needIntercept\":0}");
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void pullToRefreshTakesThePagesSwitchAndColoursAndTellsThePage() throws Exception {
        H5Page page = H5Page.open("https://h5.example/a", null);
        SmartRefreshLayout refresh = page.activity.findViewById(R.id.smart_refresh_layout);
        // Pull to refresh stays off until the page turns it on.
        assertFalse(refresh.isEnabled());
        assertEquals(200, page.call("jsx_setEnableRefresh",
                "{\"enableRefresh\":1,\"bgRefreshColor\":\"#112233\",\"refreshBallColor\":\"#445566\"}").getInt("code"));
        assertTrue(refresh.isEnabled());
        assertEquals(0xFF112233, ((ColorDrawable) refresh.getBackground()).getColor());
        // With no params at all, the call is refused with 400.
        assertEquals(400, page.call("jsx_setEnableRefresh", null).getInt("code"));

        // Earlier scripts are dropped so that only the events caused by this refresh are counted.
        page.clearScripts();
        // autoRefresh(0) starts a refresh with no delay; idling two seconds lets its posted steps
        // finish.
        refresh.autoRefresh(0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, page.events("jsx_onPullRefresh").size());
        // One pull sends jsx_onPullRefresh and jsx_initPage exactly once each.
        assertEquals(1, page.events("jsx_initPage").size());
    }

    @Test
    public void deepLinksOpenOnlyWhenSomethingOnTheDeviceTakesThem() {
        H5Page page = H5Page.open("https://h5.example/a", null);
        android.webkit.WebViewClient client = page.client();
        MyBridgeWebView webView = page.webView;
        Application app = RuntimeEnvironment.getApplication();
        // A non-http scheme is always taken from the WebView (true), yet with nothing on the
        // device to handle it no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "drawapp://open?x=1"));
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName handler = new ComponentName("com.other.app", "com.other.app.Open");
        // Registers a browsable VIEW activity for the drawapp scheme, so the same URL now resolves
        // to a handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("drawapp");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        assertTrue(client.shouldOverrideUrlLoading(webView, "drawapp://open?x=1"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("drawapp://open?x=1", started.getDataString());
        // The intent is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Ordinary https URLs are left to the WebView to load (false).
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://h5.example/next"));
    }

    @Test
    public void progressShowsWhileLoadingAndAnErrorViewRetriesTheFailedUrl() {
        H5Page page = H5Page.open("https://h5.example/a", null);
        com.landefen.app.widget.WebLayout layout = page.activity.findViewById(R.id.web_layout);
        // getProgress reports 30 through the shadow; after 100 ms the progress bar must be visible
        // with some progress shown.
        page.shadow.progress = 30;
        page.client().onPageStarted(page.webView, "https://h5.example/b", null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, layout.progressBar.getVisibility());
        assertTrue(layout.progressBar.getProgress() > 0);

        // A load error on b puts an error view with a retry button into the WebLayout.
        page.client().onReceivedError(page.webView, -2, "net", "https://h5.example/b");
        View retry = layout.findViewById(R.id.btn_retry);
        assertNotNull(retry);
        retry.performClick();
        // Retry reloads the URL that failed (b), not the URL the page was opened with.
        assertEquals("https://h5.example/b", page.shadow.getLastLoadedUrl());
        page.shadow.progress = 100;
        page.client().onPageFinished(page.webView, "https://h5.example/b");
        // Once progress reaches 100 and b finishes, two seconds of idling must remove the error
        // view and hide the progress bar.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(layout.findViewById(R.id.btn_retry));
        assertFalse(layout.progressBar.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anErrorViewGoesOnceAnotherPageLoadsWithoutARetry() {
        H5Page page = H5Page.open("https://h5.example/a", null);
        com.landefen.app.widget.WebLayout layout = page.activity.findViewById(R.id.web_layout);
        page.client().onPageStarted(page.webView, "https://h5.example/b", null);
        page.client().onReceivedError(page.webView, -2, "net", "https://h5.example/b");
        // Finishing the same URL that failed keeps the error view.
        page.client().onPageFinished(page.webView, "https://h5.example/b");
        assertNotNull(layout.findViewById(R.id.btn_retry));
        page.client().onPageStarted(page.webView, "https://h5.example/a", null);
        // Starting and finishing a different URL removes the error view even though retry was
        // never pressed.
        page.client().onPageFinished(page.webView, "https://h5.example/a");
        assertNull(layout.findViewById(R.id.btn_retry));
    }

    @Test
    public void theFragmentsViewIsMadeAgainAfterADetach() {
        H5Page page = H5Page.open("https://h5.example/a", null);
        androidx.fragment.app.FragmentManager fm = page.activity.getSupportFragmentManager();
        androidx.fragment.app.Fragment fragment = fm.findFragmentById(R.id.fl_web_container);
        // Detaching destroys the fragment's view and attaching builds it again, so its view set-up
        // must work a second time.
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        assertNotNull(fragment.getView());
    }

    @Test
    public void theDebugScreenKeepsRunningWhenNothingOpensTheAddress() {
        // checkActivities(true) makes startActivity throw when no activity takes the intent;
        // "drawing" resolves to nothing, and the debug screen must stay open anyway.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        DebugWebActivity debug = org.robolectric.Robolectric.setupActivity(DebugWebActivity.class);
        ((TextView) debug.findViewById(R.id.et_input)).setText("drawing");
        debug.findViewById(R.id.btn_go).performClick();
        assertFalse(debug.isFinishing());
    }

    @Test
    public void visibilityExposureLoginAndChosenImageEventsReachThePage() throws Exception {
        H5Page page = H5Page.open("https://h5.example/a", null);
        page.clearScripts();
        Thread.sleep(600); // the page is told of an exposure at most every 500 ms
        // Pause then resume must send visibility 0 then 1, and the resume must also send one
        // jsx_initPage and one jsx_onPageExposed.
        page.controller.pause();
        page.controller.resume();
        assertEquals(0, page.events("jsx_onVisibilityChanged").get(0).getInt("visibility"));
        assertEquals(1, page.events("jsx_onVisibilityChanged").get(1).getInt("visibility"));
        assertEquals(1, page.events("jsx_initPage").size());
        assertEquals(1, page.events("jsx_onPageExposed").size());
        // After the resume, jsx_isVisible answers isVisible 1 inside the reply's data.
        assertEquals(1, page.call("jsx_isVisible", null).getJSONObject("data").getInt("isVisible"));

        UserPrefs.putString(UserPrefs.KEY_NICKNAME, "Ann");
        // The sign-in result arrives over EventBus; after idling, the activity must have passed it
        // on to the page as one jsx_onLoginChanged.
        EventBus.getDefault().post(new SignInResultEvent());
        H5Page.idle();
        assertEquals(1, page.events("jsx_onLoginChanged").size());

        // A pay success reported by the page comes back to it as one jsx_onUserInfoChanged.
        assertEquals(200, page.call("jsx_notifyPaySuccess", null).getInt("code"));
        assertEquals(1, page.events("jsx_onUserInfoChanged").size());

        assertEquals(200, page.call("jsx_chooseImage", null).getInt("code"));
        // jsx_chooseImage opens a picker for a result; answering it with a content URI must give
        // the page that URI's last segment, 42, as path.
        Intent picker = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent().setData(Uri.parse("content://media/external/images/media/42"));
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, chosen);
        H5Page.idle();
        assertEquals("42", page.events("jsx_onChoseImage").get(0).getString("path"));
    }
}
