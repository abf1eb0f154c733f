/*
 * Sets up the SDK from a config object. It stores the config, turns logging on or off and fills
 * the WebView pool on the calling thread. It then starts a background task that opens the cache
 * store, extracts the bundled offline packages and runs the cloud preload. Failures at any of
 * these points are logged and set initFailed instead of being thrown to the caller.
 */
package com.galdetix.fasth5.core;

import android.content.Context;

import com.galdetix.fasth5.WebConfig2;
import com.galdetix.fasth5.core.offline.OfflinePackageLoader;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.cloud.CloudController;
import com.galdetix.fasth5.core.config.SdkConfig;
import com.galdetix.fasth5.core.util.Logger;
import com.galdetix.fasth5.core.util.TrackUtil;
import com.galdetix.fasth5.internal.thread.TaskRunner;

import java.util.concurrent.CountDownLatch;

public class SdkInitializer {
    /**
     * Set to true when setup throws, either on the caller's thread or during cache init in the
     * background task; volatile because the worker thread writes it.
     */
    public static volatile boolean initFailed;
    public static volatile boolean initialized = false;
    public static CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * 初始化SDK,使用时候第一次调用
     */
    public static void init(Context context, WebConfig2 config) {
        if (context == null || config == null) {
            Logger.warn("SDKInit context or fastH5Config may be null");
            TrackUtil.track("sdkinit_params_null");
            return;
        }
        try {
            // Must run before the pool is set up, because WebViewPool.init reads the pool size and
            // the WebView creator from SdkConfig.
            SdkConfig.setConfig(config);
            Logger.setEnabled(SdkConfig.getInstance().isLogEnabled());
            
            // Throws IllegalArgumentException when the configured size is above 12; the catch
            // below then sets initFailed and the background task is never started.
            WebViewPool.getInstance().init(context);
            TaskRunner.execute(() -> {
                // A cache init failure is only logged and flagged; offline extraction and the
                // cloud preload still run afterwards on the same task.
                try {
                    CacheStore.init(context);
                } catch (Throwable e) {
                    e.printStackTrace();
                    initFailed = true;
                    Logger.error("SDKInit", "SDKInit init has exception initHasException");
                }
                OfflinePackageLoader.extractAll(context);
                CloudController.preloadAll();
            });
        } catch (Throwable e) {
            e.printStackTrace();
            initFailed = true;
            Logger.error("SDKInit", "SDKInit init has exception initHasException");
        }
    }

    /**
     * 是否已经是初始化
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
