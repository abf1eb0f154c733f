package com.zendevan.library1.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zendevan.UserCenterSDK;

public class ToastUtils {
    public static void showLongToast(final String msg) {
        if (msg == null || UserCenterSDK.getInstance().getContext() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(UserCenterSDK.getInstance().getContext(), msg, Toast.LENGTH_LONG).show());
    }
}
