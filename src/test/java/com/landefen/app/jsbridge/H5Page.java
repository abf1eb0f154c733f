package com.landefen.app.jsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.landefen.app.ar.RouterNavigator;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.MmkvUtils;
import com.landefen.app.os.ActivityMonitor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page in BridgeWebActivity as the tests play it: it sends the bridge's yy:// navigations into the
 * WebView's client and reads the javascript: calls the bridge makes (replies and native events).
 */
public class H5Page {

    /** A WebView that, like a device's, runs javascript: URLs without navigating; it keeps them. */
    @Implements(WebView.class)
    public static class ScriptShadowWebView extends ShadowWebView {
        /**
         * Every javascript: URL loaded, oldest first; only clearScripts empties it.
         */
        final List<String> scripts = new ArrayList<>();
        /** What the page's loading has reached, 0..100, as WebView.getProgress reports it. */
        public int progress = 100;

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Implementation
        protected void loadUrl(String url) {
            // javascript: URLs are kept here and not passed on, so getLastLoadedUrl still reports
            // the last real page load.
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            } else {
                super.loadUrl(url);
            }
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Loads with headers all go to ShadowWebView, which records the URL and headers; a
            // javascript: URL sent this way is not kept in scripts.
            super.loadUrl(url, headers);
        }
    }

    /**
     * Native's messages are loaded as this prefix, the escaped JSON and a closing tail of three
     * characters that messages() cuts off.
     */
    private static final String HANDLE = "javascript:WebViewJavascriptBridge._handleMessageFromNative('";
    /**
     * Static, so ids keep counting across pages and tests in the same run; only the newest id can
     * be matched by reply.
     */
    private static int callbackIds;

    public final ActivityController<BridgeWebActivity> controller;
    public final BridgeWebActivity activity;
    public final MyBridgeWebView webView;
    public final ScriptShadowWebView shadow;

    private H5Page(ActivityController<BridgeWebActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // The WebView is found by searching the whole window rather than by an id.
        this.webView = (MyBridgeWebView) find(activity.getWindow().getDecorView());
        // The shadow comes back as ScriptShadowWebView because @Config registers that class for
        // WebView.
        this.shadow = Shadow.extract(webView);
    }

    /** Opens the container as BridgeWebActivity.start would, and lets the page finish loading. */
    public static H5Page open(String url, WebConfig config) {
        Intent intent = new Intent().putExtra(BridgeWebActivity.EXTRA_URL, url);
        if (config != null) {
            intent.putExtra(BridgeWebActivity.EXTRA_WEB_CONFIG, config);
        }
        // setup() takes the activity through create, start and resume and makes it visible.
        H5Page page = new H5Page(Robolectric.buildActivity(BridgeWebActivity.class, intent).setup());
        // The shadow WebView never reports a page load by itself, so the first finish is sent here
        // with the opened URL, which keeps it counted as the first page.
        page.client().onPageFinished(page.webView, url);
        idle();
        return page;
    }

    /**
     * Depth-first in child order; returns the first MyBridgeWebView met, or null when the tree
     * holds none.
     */
    private static android.view.View find(android.view.View view) {
        if (view instanceof MyBridgeWebView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the app's start-up does before any screen: the holders of the application and the stores. */
    public static void initApp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMonitor.setApplication(app);
        AppContextHolder.init(app);
        MmkvUtils.init(app);
        RouterNavigator.init(app);
    }

    /** Android's answer to the pending permission request: the given permissions granted, the rest not. */
    public static void answerPermissions(FragmentActivity activity, String... granted) {
        // Needs a permission request already made by the activity, since the answer is built from
        // the last one recorded.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(granted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each result comes from checkSelfPermission, so permissions not passed in come back
            // denied.
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Sending the answer through dispatchActivityResult with the
        // "@android:requestPermissions:" who string makes Activity route it to
        // onRequestPermissionsResult, as it does for a real answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer),
                ClassParameter.from(String.class, "test"));
        idle();
    }

    public static void idle() {
        // Runs the tasks due now on the main looper without moving the clock, so delayed work
        // still needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public WebViewClient client() {
        return webView.getWebViewClient();
    }

    /** Calls jsCallJavaAllInOne as the page does and returns the reply, or null when none came. */
    public JSONObject call(String method, String params) throws Exception {
        // The bridge expects data as a JSON string inside the message. For example,
        // call("jsx_isVisible", null) sends data {"method":"jsx_isVisible"} with callbackId cb_1
        // on the first call.
        JSONObject data = new JSONObject().put("method", method);
        if (params != null) {
            data.put("params", new JSONObject(params));
        }
        String callbackId = "cb_" + (++callbackIds);
        JSONObject message = new JSONObject().put("handlerName", "jsCallJavaAllInOne")
                .put("data", data.toString()).put("callbackId", callbackId);
        send(message);
        // Methods that answer later give null here; calling reply again after idling picks their
        // answer up.
        return reply();
    }

    /** The reply to the last call, for a method that answers later; null until it came. */
    public JSONObject reply() throws Exception {
        String callbackId = "cb_" + callbackIds;
        for (JSONObject m : messages()) {
            // Replies carry the callback id as responseId, and responseData is itself JSON text.
            if (callbackId.equals(m.optString("responseId"))) {
                return new JSONObject(m.getString("responseData"));
            }
        }
        return null;
    }

    /** Sends one queued message the way the page script does: signal, fetch, return. */
    public void send(JSONObject message) throws Exception {
        client().shouldOverrideUrlLoading(webView, "yy://__QUEUE_MESSAGE__/");
        idle();
        // Native answers the signal by loading the fetch script, so it must be the newest script;
        // anything else fails the call at once.
        String fetch = shadow.scripts.get(shadow.scripts.size() - 1);
        if (!fetch.equals("javascript:WebViewJavascriptBridge._fetchQueue();")) {
            throw new AssertionError("no fetch: " + fetch);
        }
        String queue = new JSONArray().put(message).toString();
        // The queue is a JSON array holding this one message, form-encoded by URLEncoder.
        client().shouldOverrideUrlLoading(webView, "yy://return/_fetchQueue/" + URLEncoder.encode(queue, "UTF-8"));
        idle();
    }

    /** The events native sent to the page under this name, each as its data (empty when it had none). */
    public List<JSONObject> events(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject m : messages()) {
            if (name.equals(m.optString("handlerName"))) {
                // An event with no data, or with data null, becomes an empty object, so callers
                // can read it like any other.
                String data = m.optString("data", "null");
                events.add("null".equals(data) ? new JSONObject() : new JSONObject(data));
            }
        }
        return events;
    }

    public void clearScripts() {
        shadow.scripts.clear();
    }

    private List<JSONObject> messages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : shadow.scripts) {
            if (script.startsWith(HANDLE)) {
                // Cuts off the prefix and the three-character tail, then undoes the escaping
                // before parsing.
                messages.add(new JSONObject(unescape(script.substring(HANDLE.length(), script.length() - 3))));
            }
        }
        return messages;
    }

    private static String unescape(String js) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < js.length(); i++) {
            char c = js.charAt(i);
            // A backslash followed by n or r gives a newline or a carriage return, and any other
            // escaped character is kept as it is (\' gives '); a lone trailing backslash stays.
            if (c == '\\' && i + 1 < js.length()) {
                char n = js.charAt(++i);
                out.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
