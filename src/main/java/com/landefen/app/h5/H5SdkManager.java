package com.landefen.app.h5;

import android.content.Context;

import com.landefen.app.support.log.AppLogger;
import com.galdetix.env.EnvSwitcher;
import com.galdetix.fasth5.FastH5;
import com.galdetix.fasth5.WebConfig2;

public class H5SdkManager {

    private static final String tag = "FastH5SdkManager";

    private static final String onlineConfigUrl = "https://img.config.example/s/app/app-config.json";
    private static final String testConfigUrl = "https://img-test.config.example/s/app/app-config.json";
    private static final String onlineChannel = "fasth5online";
    private static final String testChannel = "fasth5test";

    public static void init(Context context) {

        // Without a context the SDK is left uninitialized and nothing is logged.
        if (context == null) {
            return;
        }

        AppLogger.debug(tag, "fastH5 初始化");
        // The config URL and channel come from the same environment check, so an online URL is
        // always paired with the online channel and a test URL with the test channel.
        // The SDK fetches its cloud configs from the config urls and extracts the offline packages
        // in the named asset folders (SdkConfig.getConfigUrls / getOfflinePackages).
        FastH5.init(context, new WebConfig2.Builder().setLogEnabled(false)
                .setConfigUrls(EnvSwitcher.isOnline(EnvSwitcher.getProjectEnv("arti-k986")) ? onlineConfigUrl : testConfigUrl)
                .setOfflinePackages(EnvSwitcher.isOnline(EnvSwitcher.getProjectEnv("arti-k986")) ? onlineChannel : testChannel).build());
    }
}
