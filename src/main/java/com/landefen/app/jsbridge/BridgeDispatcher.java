/*
 * Receives JSON messages from a web page through the jsbridge library, pulls out a method name and
 * a params string, and routes each recognized name to the matching call on an IBridgeHandler,
 * handing over the caller's callback so that handler sends the reply. When the payload is empty,
 * the handler is missing, the JSON cannot be parsed or has no "method", or the name is unknown and
 * handleUnknownMethod declines it, the caller gets a CODE_METHOD_NOT_FOUND reply instead. Replies
 * built here are JSON objects with a "code" and an optional "data" member. Subclasses can add
 * methods by overriding handleUnknownMethod.
 */
package com.landefen.app.jsbridge;

import android.text.TextUtils;
import android.util.Log;

import com.landefen.app.jsbridge.BridgeConstant.ResponseCode;
import com.landefen.app.library.util.JsonUtil;
import com.github.lzyzsd.jsbridge2.BridgeHandler;
import com.github.lzyzsd.jsbridge2.CallBackFunction;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class BridgeDispatcher implements BridgeHandler {

    private static final String TAG = "BridgeDispatcher";

    /**
     * May be null; handler() then answers every message with not-found, so dispatchMethod never
     * runs with a null handler.
     */
    protected IBridgeHandler bridgeHandler;

    public BridgeDispatcher(IBridgeHandler bridgeHandler) {
        this.bridgeHandler = bridgeHandler;
    }

    /**
     * Result object carries only "code"; no "data" key is written.
     */
    public static String buildResult(int code) {
        return buildResultWithData(code, null);
    }

    /**
     * When data is null the "data" key is left out entirely rather than written as a JSON null.
     */
    public static String buildResultWithData(int code, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        if (data != null) {
            result.add("data", data);
        }
        return JsonUtil.toJson(result);
    }

    /**
     * A null callback means the page expects no reply, so nothing is sent.
     */
    private void sendNotFound(CallBackFunction callBackFunction) {
        if (callBackFunction != null) {
            callBackFunction.onCallBack(buildResult(ResponseCode.CODE_METHOD_NOT_FOUND));
        }
    }

    /**
     * Matching is exact and case-sensitive; params is passed on as the raw string, and the chosen
     * handler method is responsible for calling callBackFunction.
     */
    private void dispatchMethod(String method, String params, CallBackFunction callBackFunction) {
        Log.d(TAG, "handleMethod: " + method + ", " + params);
        // Covers both a null and an empty method name.
        if (TextUtils.isEmpty(method)) {
            sendNotFound(callBackFunction);
            return;
        }

        // Names are compared for full equality, not by prefix, so "jsx_statistics" and
        // "jsx_statisticsPropEvent" never collide and the branch order does not matter.
        if (TextUtils.equals(method, "jsx_encryptString")) {
            bridgeHandler.jsxEncryptString(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_decryptString")) {
            bridgeHandler.jsxDecryptString(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getLoginState")) {
            bridgeHandler.jsxGetLoginState(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getDeviceData")) {
            bridgeHandler.jsxGetDeviceData(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_isVisible")) {
            bridgeHandler.jsxIsVisible(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_statisticsPropEvent")) {
            bridgeHandler.jsxStatisticsPropEvent(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_goToLogin")) {
            bridgeHandler.jsxGoToLogin(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_closeWindow")) {
            bridgeHandler.jsxCloseWindow(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_goBack")) {
            bridgeHandler.jsxGoBack(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getUserInfo")) {
            bridgeHandler.jsxGetUserInfo(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_setEnableRefresh")) {
            bridgeHandler.jsxSetEnableRefresh(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_onNeedInterceptBack")) {
            bridgeHandler.jsxOnNeedInterceptBack(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getAppInfo")) {
            bridgeHandler.jsxGetAppInfo(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_saveData")) {
            bridgeHandler.jsxSaveData(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getData")) {
            bridgeHandler.jsxGetData(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_forceLoad")) {
            bridgeHandler.jsxForceLoad(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_startCommonWebActivity")) {
            bridgeHandler.jsxStartCommonWebActivity(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_closeAndNewWindow")) {
            bridgeHandler.jsxCloseAndNewWindow(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_startApp")) {
            bridgeHandler.jsxStartApp(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_canIUse")) {
            bridgeHandler.jsxCanIUse(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_openDeepLink")) {
            bridgeHandler.jsxOpenDeepLink(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_notifyPaySuccess")) {
            bridgeHandler.jsxNotifyPaySuccess(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_statistics")) {
            bridgeHandler.jsxStatistics(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_queryApp")) {
            bridgeHandler.jsxQueryApp(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_goRouter")) {
            bridgeHandler.jsxGoRouter(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_reLaunch")) {
            bridgeHandler.jsxReLaunch(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getSystemInfoSync")) {
            bridgeHandler.jsxGetSystemInfoSync(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getSetting")) {
            bridgeHandler.jsxGetSetting(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_authorize")) {
            bridgeHandler.jsxAuthorize(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_setClipboardData")) {
            bridgeHandler.jsxSetClipboardData(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getClipboardData")) {
            bridgeHandler.jsxGetClipboardData(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_cropImage")) {
            bridgeHandler.jsxCropImage(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_saveImageToPhotosAlbum")) {
            bridgeHandler.jsxSaveImageToPhotosAlbum(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_previewImage")) {
            bridgeHandler.jsxPreviewImage(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_chooseImage")) {
            bridgeHandler.jsxChooseImage(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_getImageInfo")) {
            bridgeHandler.jsxGetImageInfo(params, callBackFunction);
        } else if (TextUtils.equals(method, "jsx_logout")) {
            bridgeHandler.jsxLogout(params, callBackFunction);
        } else {
            // A subclass returns true when it took the method, and then owns the reply; false
            // falls back to not-found.
            if (!handleUnknownMethod(method, params, callBackFunction)) {
                sendNotFound(callBackFunction);
            }
        }
    }

    /**
     * Expects a payload such as {"method":"jsx_goBack","params":"..."}; getString throws when
     * "method" is absent, which lands in the catch below.
     */
    @Override
    public void handler(String data, CallBackFunction callBackFunction) {
        if (TextUtils.isEmpty(data) || bridgeHandler == null) {
            sendNotFound(callBackFunction);
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            String method = json.getString("method");

            // Defaults to an empty string when the page sends no "params" key, so handlers get a
            // non-null value on this path.
            String params = "";
            if (json.has("params")) {
                params = json.getString("params");
            }

            dispatchMethod(method, params, callBackFunction);
        } catch (Exception e) {
            e.printStackTrace();
            sendNotFound(callBackFunction);
        }
    }

    /**
     * Extension hook for names not in the chain above; the base version handles nothing.
     */
    public boolean handleUnknownMethod(String method, String params, CallBackFunction callBackFunction) {
        return false;
    }
}
