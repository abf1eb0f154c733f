/*
 * Shows toasts for the user-center screens. showLongToast uses the SDK's stored context and posts
 * to the main looper, so it can be called from any thread. The other methods show the toast at
 * once on the given context, so they expect to run on the main thread. The success and failure
 * variants differ only in name.
 */
package com.zendevan.library1.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zendevan.UserCenterSDK;

/** The user center screens' toasts. */
public class ToastUtils {
    public static void showLongToast(final String msg) {
        // Dropped without notice while the SDK holds no context.
        if (msg == null || UserCenterSDK.getInstance().getContext() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(UserCenterSDK.getInstance().getContext(), msg, Toast.LENGTH_LONG).show());
    }

    public static void showToast(Context context, String msg) {
        if (context != null && msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showFailure(Context context, int resId) {
        show(context, resId);
    }

    public static void showSuccess(Context context, int resId) {
        show(context, resId);
    }

    private static void show(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }

    public static void showFailureMessage(Activity activity, String msg) {
        showToast(activity, msg);
    }

    public static void showNoNetwork(Activity activity) {
        showToast(activity, "网络不可用，请检查网络设置");
    }
}
