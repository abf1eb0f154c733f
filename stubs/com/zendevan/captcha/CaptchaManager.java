/*
 * Stand-in for the captcha service (the maker's wrapper around an outside, NetEase-style captcha
 * service that cannot be had here). verify() passes at once, on the main thread, with a fresh
 * validate token that it records; the passport stand-in accepts a request only with a recorded
 * token and the captcha id (isValid), each token once. A test may make the next verification fail.
 */
package com.zendevan.captcha;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zendevan.library1.model.LoginCloudConfigEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CaptchaManager {
    static final String TAG = "CaptchaStandIn";
    public static final String DEFAULT_CAPTCHA_ID = "standin-captcha";
    private static final CaptchaManager INSTANCE = new CaptchaManager();
    private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();
    private final Map<String, CaptchaDialog> dialogs = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String captchaId = DEFAULT_CAPTCHA_ID;
    /** "validate" or "request" makes the next verification fail that way (tests only). */
    public static volatile String nextFailure;

    public static CaptchaManager getInstance() {
        return INSTANCE;
    }

    /** Risk control set up from the cloud login config; without one the default captcha id stays. */
    public void init(Context context, LoginCloudConfigEntity.NeConfig neConfig) {
        if (neConfig != null && neConfig.captchaId != null) {
            captchaId = neConfig.captchaId;
        }
        Log.i(TAG, "captcha id " + captchaId);
    }

    /** The same after the config could not be fetched. */
    public void init(Context context, LoginCloudConfigEntity.NeConfig neConfig, boolean fetchFailed) {
        init(context, neConfig);
    }

    public void verify(Activity activity, CaptchaConfig config, CaptchaCallback callback) {
        final String failure = nextFailure;
        nextFailure = null;
        dialogs.put(config.key, new CaptchaDialog(config.key));
        main.post(() -> {
            if ("validate".equals(failure)) {
                callback.onValidateFailed();
            } else if ("request".equals(failure)) {
                callback.onRequestFailed();
            } else {
                String validate = "validate-" + UUID.randomUUID();
                ISSUED.add(validate);
                Log.i(TAG, "captcha " + config.key + " passed");
                callback.onSuccess(validate, true);
            }
        });
    }

    /** The captcha id that goes with a validate token. */
    public String getCaptchaParam(boolean exitAfterSuccess) {
        return captchaId;
    }

    public CaptchaDialog getDialog(String key) {
        return dialogs.get(key);
    }

    public void reset(String key) {
        dialogs.remove(key);
    }

    /** Server side: true once for a token this captcha issued, with its captcha id. */
    public static boolean isValid(String captchaId, String validate) {
        return captchaId != null && !captchaId.isEmpty() && validate != null && ISSUED.remove(validate);
    }
}
