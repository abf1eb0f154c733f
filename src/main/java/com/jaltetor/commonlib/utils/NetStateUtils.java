/*
 * Answers connectivity questions from the ConnectivityManager's active network. A null context, a
 * missing service or no active network all count as not connected.
 */
package com.jaltetor.commonlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStateUtils {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only a connected active network of Wi-Fi type counts, so a device on mobile data gives
        // false even when Wi-Fi is in range.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
