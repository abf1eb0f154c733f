/*
 * Answers calls that web content makes through a JavaScript bridge. Each jsx method takes the
 * call's raw JSON text and a CallBackFunction, does one native action, and answers with a result
 * code, often with a JSON payload, built by BridgeDispatcher. Page-level actions (closing,
 * reloading, going back, refresh settings, choosing images, visibility) go to a JsBridgeController
 * that is held weakly along with the hosting FragmentActivity, and most of them report an error
 * code once that reference is cleared. Other calls go to app-wide helpers: MMKV storage,
 * permissions, the clipboard, the account, device and package queries, and statistics. Most
 * methods set a default code, parse and validate the input, switch the code on failure or a caught
 * exception, and then call back once if the callback is non-null.
 */
package com.landefen.app.jsbridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.landefen.app.ar.RouterNavigator;
import com.landefen.app.jsbridge.BridgeConstant.ResponseCode;
import com.landefen.app.jsbridge.event.AppSettingChangedEvent;
import com.landefen.app.jsbridge.taro.TaroSystemInfo;
import com.landefen.app.library.log.wlb.StatisticEvent;
import com.landefen.app.library.log.wlb.WlbReporter;
import com.landefen.app.library.security.SecJob;
import com.landefen.app.library.util.AppContextHolder;
import com.landefen.app.library.util.ClipboardUtils;
import com.landefen.app.library.util.DensityUtil;
import com.landefen.app.library.util.JsonUtil;
import com.landefen.app.library.util.MmkvUtils;
import com.landefen.app.library.util.PackageUtils;
import com.landefen.app.library.util.StatusBarUtil;
import com.landefen.app.library.util.reflect.ReflectHelper;
import com.landefen.app.os.ActivityMonitor;
import com.landefen.app.permission.PermissionHelper;
import com.landefen.app.core.device.DeviceInfo;
import com.landefen.app.thread.ThreadUtils;
import com.landefen.app.user.AccountManager;
import com.landefen.app.user.UserPrefs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.jsbridge2.CallBackFunction;
import com.google.gson.JsonObject;
import com.galdetix.epermission.callback.PermissionCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Stateless apart from the two weak references set in the constructor, so one instance can serve
 * every bridge call for its page; no method caches results between calls.
 */
public class AppBridgeHandler implements IBridgeHandler {

    /**
     * Weak so the handler does not keep the page controller alive after its page is gone; callers
     * read it with get() and treat null as the page having gone away.
     */
    protected WeakReference<JsBridgeController> viewBridge;
    /**
     * Weak for the same reason; loadImage and getActivity read it, and a cleared reference turns
     * into a null activity or an error code.
     */
    protected WeakReference<FragmentActivity> activityRef;

    /**
     * Both arguments are wrapped at once, so a null argument gives a reference whose get() returns
     * null, not a null field.
     */
    public AppBridgeHandler(JsBridgeController viewBridge, FragmentActivity activity) {
        this.viewBridge = new WeakReference<>(viewBridge);
        this.activityRef = new WeakReference<FragmentActivity>(activity);
    }

    /**
     * The activityRef null check guards the field itself; a cleared reference still yields null,
     * and that null is handed on to PermissionHelper in jsxAuthorize.
     */
    private FragmentActivity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * MMKV store name used by both jsxSaveData and jsxGetData, so a value saved under a key by one
     * call is what the other reads back; web data is kept in this one store, apart from other
     * stores.
     */
    private static final String BRIDGE_STORE_NAME = "BridgeH5";

    // Downloads the image and saves it to the photo album: 200 on success, 401 if saving failed, 400 if loading failed.
    private void loadImage(final String imgUrl, final CallBackFunction cbFunction, final JsonObject jsonObject) {
        // The application context ties the load to the process rather than to the page, so it can
        // finish after the page closes; asFile() makes Glide fetch the source to a local file, and
        // submit() starts the request without a view target.
        Glide.with(AppContextHolder.getContext()).asFile().load(imgUrl).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                // A load failure answers with CODE_ERROR and the shared, still empty payload; the
                // listener returns false so Glide goes on with its own failure handling.
                if (cbFunction != null) {
                    cbFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_ERROR, jsonObject));
                }
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                int resultCode;
                // The image is saved only when Glide produced a real file and the activity is
                // still alive; a cleared activity reference gives CODE_BIZ_ERROR without decoding
                // anything.
                if (resource != null && resource.isFile() && activityRef.get() != null) {
                    // Decodes the whole cached file into one full-size Bitmap before handing it to
                    // ImageUtils.saveBitmapToAlbum.
                    Bitmap bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
                    boolean result = ImageUtils.saveBitmapToAlbum(activityRef.get(), bitmap);
                    // The code depends only on the boolean from saveBitmapToAlbum: true gives
                    // CODE_SUCCESS, false gives CODE_BIZ_ERROR.
                    resultCode = result ? ResponseCode.CODE_SUCCESS : ResponseCode.CODE_BIZ_ERROR;
                } else {
                    resultCode = ResponseCode.CODE_BIZ_ERROR;
                }
                if (cbFunction != null) {
                    cbFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
                }
                return false;
            }
        }).submit();
    }

    @Override
    public void jsxAuthorize(String data, CallBackFunction callBackFunction) {
        // This payload stays empty on every path; it is sent with every result code so the page
        // always gets the same response shape.
        JsonObject jsonObject = new JsonObject();
        // An empty or null request answers CODE_INVALID_PARAMS right away and requests no
        // permission.
        if (TextUtils.isEmpty(data)) {
            if (callBackFunction != null) {
                callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_INVALID_PARAMS, jsonObject));
            }
            return;
        }
        try {
            JSONObject dataObj = new JSONObject(data);
            // optString with "" as default makes a missing scope and an empty scope the same case,
            // both rejected below.
            String scope = dataObj.optString("scope", "");
            if (TextUtils.isEmpty(scope)) {
                if (callBackFunction != null) {
                    callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_INVALID_PARAMS, jsonObject));
                }
                return;
            }
            // Only two scope values are recognised: one asks for storage permission, the other for
            // camera permission; any other scope falls through to CODE_INVALID_PARAMS.
            if (scope.equals("scope.writePhotosAlbum")) {
                // The answer is asynchronous: no callback is made here, only from onGranted or
                // onDenied once PermissionHelper reports the outcome.
                PermissionHelper.requestStoragePermission(getActivity(), new PermissionCallback() {
                    @Override
                    public void onGranted(List<String> grantList, List<String> autoGrantList) {
                        // AppSettingChangedEvent is posted on grant and on denial alike, so
                        // EventBus subscribers hear about every finished request whatever the user
                        // chose.
                        EventBus.getDefault().post(new AppSettingChangedEvent());
                        if (callBackFunction != null) {
                            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_SUCCESS, jsonObject));
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedList) {
                        EventBus.getDefault().post(new AppSettingChangedEvent());
                        if (callBackFunction != null) {
                            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_ERROR, jsonObject));
                        }
                    }
                });
            } else if (scope.equals("scope.camera")) {
                // Same flow as the storage branch, with the camera permission request.
                PermissionHelper.requestCameraPermission(getActivity(), new PermissionCallback() {
                    @Override
                    public void onGranted(List<String> grantList, List<String> autoGrantList) {
                        EventBus.getDefault().post(new AppSettingChangedEvent());
                        if (callBackFunction != null) {
                            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_SUCCESS, jsonObject));
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedList) {
                        EventBus.getDefault().post(new AppSettingChangedEvent());
                        if (callBackFunction != null) {
                            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_ERROR, jsonObject));
                        }
                    }
                });
            } else if (callBackFunction != null) {
                callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_INVALID_PARAMS, jsonObject));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBackFunction != null) {
                callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_ERROR, jsonObject));
            }
        }
    }

    @Override
    public void jsxCanIUse(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        // The code stays CODE_SUCCESS unless data is empty or parsing or the reflection lookup
        // throws.
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (TextUtils.isEmpty(data)) {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        } else {
            try {
                JSONObject dataObj = new JSONObject(data);
                String methodListStr = "";
                // optString returns the text of the methodList value, so a JSON array such as
                // ["jsxGoBack","jsxFoo"] comes through as its JSON text for fromJsonArray to parse
                // into strings.
                if (dataObj.has("methodList")) {
                    methodListStr = dataObj.optString("methodList");
                }
                List<String> methodList = JsonUtil.fromJsonArray(methodListStr, String.class);
                JsonObject resultObj = new JsonObject();
                // A null or empty list leaves resultObj empty, and the call still succeeds with
                // {"result":{}}.
                if (methodList != null && !methodList.isEmpty()) {
                    // The names checked against are whatever ReflectHelper.getFinalFieldValues
                    // returns for BridgeConstant.MethodJsCallJava; it is fetched once per call,
                    // and only when there is something to check.
                    List<String> allJsCallMethods = ReflectHelper.getFinalFieldValues(BridgeConstant.MethodJsCallJava.class);
                    // Example: if the reflected list holds "jsxGoBack" but not "jsxFoo", the
                    // request ["jsxGoBack","jsxFoo",""] gives {"jsxGoBack":1,"jsxFoo":0}; the
                    // empty entry is skipped, and a repeated name just sets the same property
                    // again.
                    for (String method : methodList) {
                        if (!TextUtils.isEmpty(method)) {
                            boolean exist = allJsCallMethods.contains(method);
                            resultObj.addProperty(method, exist ? 1 : 0);
                        }
                    }
                }
                jsonObject.add("result", resultObj);
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxChooseImage(String data, CallBackFunction callBackFunction) {
        int resultCode = ResponseCode.CODE_ERROR;
        // Reads the weak reference once; null covers both a null field and a page that has been
        // collected.
        JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
        if (bridgeController != null) {
            // CODE_SUCCESS only means the request reached the controller; any chosen image is not
            // part of this response.
            bridgeController.chooseImage();
            resultCode = ResponseCode.CODE_SUCCESS;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxCloseAndNewWindow(String data, CallBackFunction callBackFunction) {
        // The default stays CODE_INVALID_PARAMS when data is empty, the controller is gone, or url
        // is missing or empty, so none of those cases closes the window.
        int resultCode = ResponseCode.CODE_INVALID_PARAMS;
        JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();

        if (!TextUtils.isEmpty(data) && bridgeController != null) {
            try {
                JSONObject dataObj = new JSONObject(data);
                String url = "";
                if (dataObj.has("url")) {
                    url = dataObj.getString("url");
                }
                WebConfig config = null;
                if (dataObj.has("config")) {
                    // config is optional and parsed from the text of the config field; when the
                    // field is absent, null is passed on to BridgeWebActivity.start.
                    config = JsonUtil.fromJson(dataObj.optString("config", ""), WebConfig.class);
                }
                if (!TextUtils.isEmpty(url)) {
                    // The current window is closed first and the new BridgeWebActivity started
                    // second, both only when url is non-empty; an exception in either step gives
                    // CODE_ERROR.
                    bridgeController.closeWindow();
                    BridgeWebActivity.start(url, config);
                    resultCode = ResponseCode.CODE_SUCCESS;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxCloseWindow(String data, CallBackFunction callBackFunction) {
        // Stays CODE_ERROR unless a live controller took the closeWindow call.
        int resultCode = ResponseCode.CODE_ERROR;
        if (viewBridge != null) {
            JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
            if (bridgeController != null) {
                bridgeController.closeWindow();
                resultCode = ResponseCode.CODE_SUCCESS;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxCropImage(String data, CallBackFunction callBackFunction) {
        // Answers at once with CODE_METHOD_NOT_FOUND and a fixed msg text; nothing is done with
        // data.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("msg", "暂不支持");
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_METHOD_NOT_FOUND, jsonObject));
        }
    }

    @Override
    public void jsxDecryptString(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataObj = new JSONObject(data);
                // salt defaults to 1 when the field is absent; a salt that can't be read as an int
                // makes getInt throw, which ends in CODE_ERROR.
                int salt = 1;
                if (dataObj.has("salt")) {
                    salt = dataObj.getInt("salt");
                }
                // A missing encryptText is passed to SecJob.decrypt as "", not rejected.
                String encryptText = "";
                if (dataObj.has("encryptText")) {
                    encryptText = dataObj.getString("encryptText");
                }
                // plainText is added only if SecJob.decrypt returns without throwing; on any
                // exception the payload stays empty and the code becomes CODE_ERROR.
                jsonObject.addProperty("plainText", SecJob.decrypt(ActivityMonitor.getContext(), encryptText, salt));
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        } else {
            // Empty or null data gives CODE_INVALID_PARAMS with an empty payload.
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxEncryptString(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataObj = new JSONObject(data);
                // Mirrors jsxDecryptString: salt defaults to 1, and a missing plainText is
                // encrypted as "".
                int salt = 1;
                if (dataObj.has("salt")) {
                    salt = dataObj.getInt("salt");
                }
                String plainText = "";
                if (dataObj.has("plainText")) {
                    plainText = dataObj.getString("plainText");
                }
                // The page gets the result under encryptText; the salt it sent is not echoed back,
                // so it must pass the same salt to jsxDecryptString to reverse it.
                jsonObject.addProperty("encryptText", SecJob.encrypt(ActivityMonitor.getContext(), plainText, salt));
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        } else {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxForceLoad(String data, CallBackFunction callBackFunction) {
        int resultCode = ResponseCode.CODE_ERROR;
        JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
        // A forceLoad exception is printed and swallowed, leaving CODE_ERROR; the page still gets
        // an answer.
        if (bridgeController != null) {
            try {
                bridgeController.forceLoad();
                resultCode = ResponseCode.CODE_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxGetAppInfo(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        // Any failing getter stops the remaining properties; whatever was added before it is still
        // sent, along with CODE_ERROR.
        try {
            jsonObject.addProperty("packageName", AppContextHolder.getPackageName());
            jsonObject.addProperty("channel", AppContextHolder.getChannel());
            jsonObject.addProperty("appVersionCode", AppContextHolder.getVersionCode());
            jsonObject.addProperty("appVersionName", AppContextHolder.getVersionName());
            // appName is a fixed literal, not read from the package.
            jsonObject.addProperty("appName", "智能画图王");
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = ResponseCode.CODE_ERROR;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxGetClipboardData(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        try {
            // "" is passed to ClipboardUtils.getText, and any exception, including one from
            // toString on the result, turns into CODE_ERROR with no data property.
            String str = ClipboardUtils.getText(ActivityMonitor.getContext(), "").toString();
            jsonObject.addProperty("data", str);
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = ResponseCode.CODE_ERROR;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxGetData(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        // Empty or null data gives CODE_INVALID_PARAMS; a JSON object without key still reads,
        // using "" as the key.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataObj = new JSONObject(data);
                String key = "";
                if (dataObj.has("key")) {
                    key = dataObj.getString("key");
                }
                // The key is echoed back so the page can match the answer to its request.
                jsonObject.addProperty("key", key);
                // Reads from the same store jsxSaveData writes to; "" is returned when nothing is
                // stored, so a missing value and a stored empty value look alike.
                jsonObject.addProperty("value", MmkvUtils.getString(BRIDGE_STORE_NAME, key, ""));
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        } else {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        }

        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxGetDeviceData(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        // Properties are added in order inside one try, so an exception from any getter leaves
        // only the earlier properties in the payload and sets CODE_ERROR.
        try {
            jsonObject.addProperty("imei", DeviceInfo.getImei());
            jsonObject.addProperty("mac", DeviceInfo.getMac());
            jsonObject.addProperty("imsi", DeviceInfo.getImsi());
            jsonObject.addProperty("androidId", DeviceInfo.getAndroidId());
            jsonObject.addProperty("resolution", DeviceInfo.getResolution());
            jsonObject.addProperty("uuid", DeviceInfo.getUuid());
            jsonObject.addProperty("uid", DeviceInfo.getUid());
            jsonObject.addProperty("oaid", DeviceInfo.getOaid());
            jsonObject.addProperty("iccid", DeviceInfo.getIccid());

            // osName is a fixed literal; osVersion and apiLevel come straight from Build.VERSION.
            jsonObject.addProperty("osName", "android");
            jsonObject.addProperty("osVersion", Build.VERSION.RELEASE);
            jsonObject.addProperty("apiLevel", Build.VERSION.SDK_INT);
            jsonObject.addProperty("brand", DeviceInfo.getBrand());
            jsonObject.addProperty("model", DeviceInfo.getModel());
            jsonObject.addProperty("manufacturer", Build.MANUFACTURER);

            // The status bar height is sent twice: as the raw value under statusBarHeight and
            // converted by DensityUtil.px2dp under statusBarHeightDp.
            int statusBarHeight = StatusBarUtil.getStatusBarHeight();
            jsonObject.addProperty("statusBarHeight", statusBarHeight);
            jsonObject.addProperty("statusBarHeightDp", DensityUtil.px2dp(ActivityMonitor.getContext(), statusBarHeight));
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = ResponseCode.CODE_ERROR;
        }

        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxGetImageInfo(String data, CallBackFunction callBackFunction) {
        // Always CODE_ERROR with a fixed msg text, whatever data holds.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("msg", "暂不支持");
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_ERROR, jsonObject));
        }
    }

    @Override
    public void jsxGetLoginState(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        try {
            // The payload keys map to differently named UserPrefs calls: isLogin comes from
            // hasLocalSession() and hasPhone from isLoggedIn().
            jsonObject.addProperty("isLogin", UserPrefs.hasLocalSession());
            jsonObject.addProperty("hasPhone", UserPrefs.isLoggedIn());
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = ResponseCode.CODE_ERROR;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxGetSetting(String data, CallBackFunction callBackFunction) {
        if (callBackFunction != null) {
            // Always CODE_SUCCESS; the payload is built entirely by TaroSystemInfo.getSetting(),
            // and data is ignored.
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_SUCCESS, TaroSystemInfo.getSetting()));
        }
    }

    @Override
    public void jsxGetSystemInfoSync(String data, CallBackFunction callBackFunction) {
        if (callBackFunction != null) {
            // Same as jsxGetSetting but with TaroSystemInfo.getSystemInfoSync() as the payload.
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_SUCCESS, TaroSystemInfo.getSystemInfoSync()));
        }
    }

    @Override
    public void jsxGetUserInfo(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        try {
            // addUserParams fills the given object in place; if it throws, whatever it had added
            // is still sent with CODE_ERROR.
            UserPrefs.addUserParams(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = ResponseCode.CODE_ERROR;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxGoBack(String data, CallBackFunction callBackFunction) {
        JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
        // With no live controller no callback is made at all, unlike most handlers, which answer
        // with an error code.
        if (bridgeController != null) {
            bridgeController.goBack();
            // The response is built here as {"code": CODE_SUCCESS} with org.json, not through
            // BridgeDispatcher, and is sent after goBack() has returned.
            JSONObject result = new JSONObject();
            try {
                result.put("code", ResponseCode.CODE_SUCCESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callBackFunction != null) {
                callBackFunction.onCallBack(result.toString());
            }
        }
    }

    @Override
    public void jsxGoRouter(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (TextUtils.isEmpty(data)) {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        } else {
            try {
                JSONObject dataObj = new JSONObject(data);
                // The router string goes unchanged to RouterNavigator.navigate; a missing or empty
                // router gives CODE_INVALID_PARAMS, and the payload stays empty either way.
                String router = dataObj.optString("router", "");
                if (TextUtils.isEmpty(router)) {
                    resultCode = ResponseCode.CODE_INVALID_PARAMS;
                } else {
                    RouterNavigator.navigate(router);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxGoToLogin(String data, CallBackFunction callBackFunction) {
        // There is no try block: the callback gets CODE_SUCCESS once login() returns, and an
        // exception from login() propagates with no callback made.
        AccountManager.getInstance().login();
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(ResponseCode.CODE_SUCCESS));
        }
    }

    @Override
    public void jsxIsVisible(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_ERROR;
        JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
        if (bridgeController != null) {
            try {
                // isVisible is reported only with CODE_SUCCESS; a missing controller or an
                // exception from isPageVisible gives CODE_ERROR and an empty payload.
                jsonObject.addProperty("isVisible", bridgeController.isPageVisible());
                resultCode = ResponseCode.CODE_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxLogout(String data, CallBackFunction callBackFunction) {
        // Like jsxGoToLogin, CODE_SUCCESS follows as soon as logout() returns, and nothing here
        // catches an exception from it.
        AccountManager.getInstance().logout();
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(ResponseCode.CODE_SUCCESS));
        }
    }

    @Override
    public void jsxNotifyPaySuccess(String data, CallBackFunction callBackFunction) {
        // The user parameters are read again after the payment and pushed to the page as a
        // jsx_onUserInfoChanged event, in addition to the reply below.
        JsBridgeController bridgeController = viewBridge.get();
        if (bridgeController != null) {
            JsonObject jsonObject = new JsonObject();
            UserPrefs.addUserParams(jsonObject);
            bridgeController.sendEvent("jsx_onUserInfoChanged", jsonObject);
        }
        // The reply is CODE_SUCCESS even when the controller is gone and no event was sent.
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(ResponseCode.CODE_SUCCESS));
        }
    }

    @Override
    public void jsxOnNeedInterceptBack(String data, CallBackFunction callBackFunction) {
        JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
        int resultCode = ResponseCode.CODE_ERROR;
        if (!TextUtils.isEmpty(data) && bridgeController != null) {
            try {
                JSONObject dataObj = new JSONObject(data);
                // A missing needIntercept counts as 0; only exactly 1 turns interception on, so 0,
                // 2 or -1 all turn it off.
                int needIntercept = 0;
                if (dataObj.has("needIntercept")) {
                    needIntercept = dataObj.getInt("needIntercept");
                }
                // The flag is set on every successful parse, so each call replaces whatever an
                // earlier call set.
                bridgeController.setNeedInterceptBack(needIntercept == 1);
                resultCode = ResponseCode.CODE_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxOpenDeepLink(String data, CallBackFunction callBackFunction) {
        // The default stays CODE_INVALID_PARAMS for empty data or a missing or empty deepLink.
        int resultCode = ResponseCode.CODE_INVALID_PARAMS;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataObj = new JSONObject(data);
                String deepLink = "";
                if (dataObj.has("deepLink")) {
                    deepLink = dataObj.getString("deepLink");
                }
                if (!TextUtils.isEmpty(deepLink)) {
                    // The link is opened with an ACTION_VIEW intent for whatever activity handles
                    // the parsed URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context from
                    // ActivityMonitor is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // If no activity can handle the URI, startActivity throws, and the catch below
                    // turns that into CODE_ERROR.
                    ActivityMonitor.getContext().startActivity(intent);
                    resultCode = ResponseCode.CODE_SUCCESS;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }

        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxPreviewImage(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        // Always CODE_ERROR with a fixed msg text; nothing is done with data.
        jsonObject.addProperty("msg", "暂不支持");
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_ERROR, jsonObject));
        }
    }

    @Override
    public void jsxQueryApp(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (TextUtils.isEmpty(data)) {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        } else {
            try {
                JSONObject dataObj = new JSONObject(data);
                // A missing or empty packageName gives CODE_INVALID_PARAMS with an empty payload.
                String packageName = dataObj.optString("packageName", "");
                if (TextUtils.isEmpty(packageName)) {
                    resultCode = ResponseCode.CODE_INVALID_PARAMS;
                } else {
                    jsonObject.addProperty("packageName", packageName);
                    boolean installed = PackageUtils.isPackageInstalled(ActivityMonitor.getContext(), packageName);
                    jsonObject.addProperty("installed", installed);
                    // Version fields are added only for installed packages; for example, a package
                    // that is not installed gives {"packageName":"x","installed":false} with
                    // CODE_SUCCESS.
                    if (installed) {
                        int code = PackageUtils.getVersionCode(ActivityMonitor.getContext(), packageName);
                        jsonObject.addProperty("appVersionCode", code);
                        String name = PackageUtils.getVersionName(ActivityMonitor.getContext(), packageName);
                        jsonObject.addProperty("appVersionName", name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxReLaunch(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (TextUtils.isEmpty(data)) {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        } else {
            try {
                JSONObject dataObj = new JSONObject(data);
                // Checks run in order: empty data, then empty url, then a missing controller; the
                // first that fails sets the code, and the payload stays empty on every path.
                String url = dataObj.optString("url", "");
                if (TextUtils.isEmpty(url)) {
                    resultCode = ResponseCode.CODE_INVALID_PARAMS;
                } else {
                    JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
                    if (bridgeController != null) {
                        bridgeController.reLaunch(url);
                    } else {
                        resultCode = ResponseCode.CODE_ERROR;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxSaveData(String data, CallBackFunction callBackFunction) {
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataObj = new JSONObject(data);
                // A missing key stores under "" and a missing value stores ""; either way the call
                // still reports CODE_SUCCESS.
                String key = "";
                if (dataObj.has("key")) {
                    key = dataObj.getString("key");
                }
                String value = "";
                if (dataObj.has("value")) {
                    value = dataObj.getString("value");
                }
                // Writes to the store jsxGetData reads from, replacing any value already saved
                // under that key.
                MmkvUtils.putString(BRIDGE_STORE_NAME, key, value);
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        } else {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        }

        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxSaveImageToPhotosAlbum(String data, CallBackFunction callBackFunction) {
        // final so the lambda and the Glide listener can hand this same empty payload to every
        // later callback.
        final JsonObject jsonObject = new JsonObject();
        if (TextUtils.isEmpty(data)) {
            if (callBackFunction != null) {
                callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_INVALID_PARAMS, jsonObject));
            }
            return;
        }
        try {
            JSONObject dataObj = new JSONObject(data);
            // filePath goes straight to Glide as the load model, so it can be anything Glide can
            // load from a string.
            String filePath = dataObj.optString("filePath", "");
            if (TextUtils.isEmpty(filePath)) {
                if (callBackFunction != null) {
                    callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_INVALID_PARAMS, jsonObject));
                }
                return;
            }
            // On this path the method returns without calling back; loadImage runs on the
            // ThreadUtils executor, and the answer comes later from its Glide listener.
            ThreadUtils.execute(() -> {
                loadImage(filePath, callBackFunction, jsonObject);
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callBackFunction != null) {
                callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(ResponseCode.CODE_ERROR, jsonObject));
            }
        }
    }

    @Override
    public void jsxSetClipboardData(String data, CallBackFunction callBackFunction) {
        JsonObject jsonObject = new JsonObject();
        int resultCode = ResponseCode.CODE_SUCCESS;
        if (TextUtils.isEmpty(data)) {
            resultCode = ResponseCode.CODE_INVALID_PARAMS;
        } else {
            try {
                JSONObject dataObj = new JSONObject(data);
                // The text is read from the request's data field; an empty or missing value gives
                // CODE_INVALID_PARAMS, and the clipboard is left unchanged.
                String text = dataObj.optString("data", "");
                if (TextUtils.isEmpty(text)) {
                    resultCode = ResponseCode.CODE_INVALID_PARAMS;
                } else {
                    ClipboardUtils.setText(ActivityMonitor.getContext(), text);
                    // The copied text is echoed back in the payload under the same data key.
                    jsonObject.addProperty("data", text);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResultWithData(resultCode, jsonObject));
        }
    }

    @Override
    public void jsxSetEnableRefresh(String data, CallBackFunction callBackFunction) {
        // CODE_ERROR is kept for empty data, a missing controller, or any exception; a parsed
        // object with neither setting still succeeds.
        int resultCode = ResponseCode.CODE_ERROR;
        JsBridgeController bridgeController = viewBridge == null ? null : viewBridge.get();
        if (!TextUtils.isEmpty(data) && bridgeController != null) {
            try {
                JSONObject dataObj = new JSONObject(data);
                if (dataObj.has("enableRefresh")) {
                    // optInt gives 0 for a value that is not a number, so such a value disables
                    // refresh, while any non-zero number enables it.
                    boolean enableRefresh = dataObj.optInt("enableRefresh") != 0;
                    bridgeController.setEnableRefresh(enableRefresh);
                }
                // Colors are applied only as a pair; for example
                // {"enableRefresh":1,"bgRefreshColor":"#fff"} enables refresh but changes no color
                // because refreshBallColor is missing.
                if (dataObj.has("bgRefreshColor") && dataObj.has("refreshBallColor")) {
                    String bgRefreshColor = dataObj.optString("bgRefreshColor");
                    String refreshBallColor = dataObj.optString("refreshBallColor");
                    bridgeController.setRefreshColors(bgRefreshColor, refreshBallColor);
                }
                resultCode = ResponseCode.CODE_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxStartApp(String data, CallBackFunction callBackFunction) {
        int resultCode = ResponseCode.CODE_SUCCESS;
        try {
            // There is no empty check first; a null or malformed data string throws here and is
            // caught below as CODE_ERROR.
            String packageName = new JSONObject(data).optString("packageName");
            // getLaunchIntentForPackage returns null for a package without a launch activity; the
            // copy constructor below then throws, and that also ends in CODE_ERROR.
            Intent launchIntent = ActivityMonitor.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
            Intent intent = new Intent(launchIntent);
            // The launch intent is resolved with MATCH_ALL before starting; a null ResolveInfo
            // gives CODE_ERROR and nothing is started.
            ResolveInfo resolve = ActivityMonitor.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL);
            if (resolve != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityMonitor.getContext().startActivity(intent);
            } else {
                resultCode = ResponseCode.CODE_ERROR;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            resultCode = ResponseCode.CODE_ERROR;
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxStartCommonWebActivity(String data, CallBackFunction callBackFunction) {
        // Same parsing as jsxCloseAndNewWindow, but it needs no controller and leaves the current
        // window open.
        int resultCode = ResponseCode.CODE_INVALID_PARAMS;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataObj = new JSONObject(data);
                String url = "";
                if (dataObj.has("url")) {
                    url = dataObj.getString("url");
                }
                WebConfig config = null;
                if (dataObj.has("config")) {
                    config = JsonUtil.fromJson(dataObj.optString("config", ""), WebConfig.class);
                }
                if (!TextUtils.isEmpty(url)) {
                    BridgeWebActivity.start(url, config);
                    resultCode = ResponseCode.CODE_SUCCESS;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxStatistics(String data, CallBackFunction callBackFunction) {
        int resultCode = ResponseCode.CODE_INVALID_PARAMS;
        if (!TextUtils.isEmpty(data)) {
            try {
                // The whole request body is deserialized as a StatisticEvent; it is reported only
                // if it has a non-empty actionId, otherwise the code stays CODE_INVALID_PARAMS.
                StatisticEvent model = JsonUtil.fromJson(data, StatisticEvent.class);
                if (model != null && !TextUtils.isEmpty(model.getActionId())) {
                    WlbReporter.report(model);
                    resultCode = ResponseCode.CODE_SUCCESS;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }

    @Override
    public void jsxStatisticsPropEvent(String data, CallBackFunction callBackFunction) {
        int resultCode = ResponseCode.CODE_INVALID_PARAMS;
        if (!TextUtils.isEmpty(data)) {
            try {
                // Same body as jsxStatistics: the request goes to WlbReporter.report in the same
                // way, with the same actionId check.
                StatisticEvent model = JsonUtil.fromJson(data, StatisticEvent.class);
                if (model != null && !TextUtils.isEmpty(model.getActionId())) {
                    WlbReporter.report(model);
                    resultCode = ResponseCode.CODE_SUCCESS;
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = ResponseCode.CODE_ERROR;
            }
        }
        if (callBackFunction != null) {
            callBackFunction.onCallBack(BridgeDispatcher.buildResult(resultCode));
        }
    }
}
