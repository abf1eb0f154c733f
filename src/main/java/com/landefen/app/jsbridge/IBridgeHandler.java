/*
 * Declares the native operations a web page can ask for through the JavaScript bridge, one method
 * per operation. Each method gets the request payload as the raw string the page sent, plus a
 * CallBackFunction for answering the page. Any reply therefore travels through that callback
 * rather than a return value.
 */
package com.landefen.app.jsbridge;

import com.github.lzyzsd.jsbridge2.CallBackFunction;

/**
 * Implementations must parse and check the string themselves, since the contract fixes no format
 * for it. Every method has the same two-argument void shape, so operations differ only by name.
 */
public interface IBridgeHandler {

    void jsxGetAppInfo(String data, CallBackFunction function);

    void jsxQueryApp(String data, CallBackFunction function);

    void jsxStartApp(String data, CallBackFunction function);

    void jsxGetDeviceData(String data, CallBackFunction function);

    void jsxForceLoad(String data, CallBackFunction function);

    void jsxGetLoginState(String data, CallBackFunction function);

    void jsxGoToLogin(String data, CallBackFunction function);

    void jsxGetClipboardData(String data, CallBackFunction function);

    void jsxSetClipboardData(String data, CallBackFunction function);

    void jsxPreviewImage(String data, CallBackFunction function);

    void jsxChooseImage(String data, CallBackFunction function);

    void jsxGetImageInfo(String data, CallBackFunction function);

    void jsxSaveImageToPhotosAlbum(String data, CallBackFunction function);

    void jsxCloseWindow(String data, CallBackFunction function);

    void jsxGoRouter(String data, CallBackFunction function);

    void jsxNotifyPaySuccess(String data, CallBackFunction function);

    void jsxOnNeedInterceptBack(String data, CallBackFunction function);

    void jsxGoBack(String data, CallBackFunction function);

    void jsxSetEnableRefresh(String data, CallBackFunction function);

    void jsxStartCommonWebActivity(String data, CallBackFunction function);

    void jsxEncryptString(String data, CallBackFunction function);

    void jsxDecryptString(String data, CallBackFunction function);

    void jsxAuthorize(String data, CallBackFunction function);

    void jsxGetSetting(String data, CallBackFunction function);

    void jsxGetUserInfo(String data, CallBackFunction function);

    void jsxLogout(String data, CallBackFunction function);

    void jsxOpenDeepLink(String data, CallBackFunction function);

    void jsxGetData(String data, CallBackFunction function);

    void jsxSaveData(String data, CallBackFunction function);

    void jsxGetSystemInfoSync(String data, CallBackFunction function);

    void jsxIsVisible(String data, CallBackFunction function);

    void jsxCloseAndNewWindow(String data, CallBackFunction function);

    void jsxReLaunch(String data, CallBackFunction function);

    void jsxCropImage(String data, CallBackFunction function);

    void jsxStatistics(String data, CallBackFunction function);

    void jsxStatisticsPropEvent(String data, CallBackFunction function);

    void jsxCanIUse(String data, CallBackFunction function);

}
