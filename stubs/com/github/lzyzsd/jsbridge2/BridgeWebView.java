/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge2), which is not served: a WebView with a
 * registry of named handlers and a two-way message queue with the page script WebViewJavascriptBridge.js
 * (beside this file, injected by BridgeWebViewClient).
 *
 * Page to native: the page queues {handlerName, data, callbackId} and navigates to "yy://__QUEUE_MESSAGE__/";
 * the bridge runs "javascript:WebViewJavascriptBridge._fetchQueue();", the page answers with
 * "yy://return/_fetchQueue/<url-encoded JSON array>", each message goes to its handler, and the handler's
 * answer returns as {responseId, responseData} through "javascript:WebViewJavascriptBridge._handleMessageFromNative('...')".
 * Native to page: callHandler sends {handlerName, data, callbackId} the same way; the page's answer comes back
 * in the queue as {responseId, responseData}. Messages sent before the script is first injected wait for it.
 */
package com.github.lzyzsd.jsbridge2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {

    static final String SCHEME = "yy://";
    static final String RETURN_PREFIX = "yy://return/";
    private static final String FETCH_QUEUE = "_fetchQueue";
    private static final String JS_FETCH_QUEUE = "javascript:WebViewJavascriptBridge._fetchQueue();";
    private static final String JS_HANDLE_MESSAGE = "javascript:WebViewJavascriptBridge._handleMessageFromNative('%s');";
    private static final String SCRIPT_FILE = "WebViewJavascriptBridge.js";
    private static String script;

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<JSONObject> startupMessages = new ArrayList<>();
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    public void unregisterHandler(String handlerName) {
        messageHandlers.remove(handlerName);
    }

    /**
     * Calls the page's handler registered under handlerName; its answer reaches callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        try {
            JSONObject message = new JSONObject();
            message.put("handlerName", handlerName);
            if (data != null) {
                message.put("data", data);
            }
            if (callBack != null) {
                String callbackId = "JAVA_CB_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
            queueMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The page signalled queued messages: ask it for them. */
    void flushMessageQueue() {
        runOnMain(() -> {
            responseCallbacks.put(FETCH_QUEUE, this::handleQueue);
            loadUrl(JS_FETCH_QUEUE);
        });
    }

    /** The page's answer to a fetch: "yy://return/<function>/<url-encoded data>". */
    void handlerReturnData(String url) {
        String rest = url.substring(RETURN_PREFIX.length());
        int slash = rest.indexOf('/');
        String functionName = slash < 0 ? rest : rest.substring(0, slash);
        String data = slash < 0 ? "" : rest.substring(slash + 1);
        try {
            data = URLDecoder.decode(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        CallBackFunction callBack = responseCallbacks.remove(functionName);
        if (callBack != null) {
            callBack.onCallBack(data);
        }
    }

    private void handleQueue(String queue) {
        JSONArray messages;
        try {
            messages = new JSONArray(queue);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) {
                continue;
            }
            String responseId = message.optString("responseId", null);
            if (responseId != null) {
                CallBackFunction callBack = responseCallbacks.remove(responseId);
                if (callBack != null) {
                    callBack.onCallBack(message.optString("responseData", null));
                }
                continue;
            }
            final String callbackId = message.optString("callbackId", null);
            CallBackFunction responseFunction = data -> {
                if (callbackId == null) {
                    return;
                }
                try {
                    JSONObject response = new JSONObject();
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                    queueMessage(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            };
            BridgeHandler handler = messageHandlers.get(message.optString("handlerName"));
            if (handler != null) {
                handler.handler(message.optString("data", null), responseFunction);
            }
        }
    }

    private void queueMessage(JSONObject message) {
        runOnMain(() -> {
            if (startupMessages != null) {
                startupMessages.add(message);
            } else {
                dispatchMessage(message);
            }
        });
    }

    private void dispatchMessage(JSONObject message) {
        String json = message.toString().replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        loadUrl(String.format(JS_HANDLE_MESSAGE, json));
    }

    /** Loads the page script, then sends what waited for it. */
    void injectBridgeScript() {
        String js = loadScript();
        if (js != null) {
            loadUrl("javascript:" + js);
        }
        List<JSONObject> waiting = startupMessages;
        startupMessages = null;
        if (waiting != null) {
            for (JSONObject message : waiting) {
                dispatchMessage(message);
            }
        }
    }

    private static synchronized String loadScript() {
        if (script == null) {
            // Read from this class's resources and cached for the process, whereas the library
            // reads the script from the app's assets.
            try (InputStream in = BridgeWebView.class.getResourceAsStream(SCRIPT_FILE)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // A javascript: URL runs as one script: comment lines are left out.
                StringBuilder js = new StringBuilder();
                for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                    if (!line.trim().startsWith("//")) {
                        js.append(line).append('\n');
                    }
                }
                script = js.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return script;
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
