/*
 * Exposes SDK settings from a static WebConfig2, with fallbacks when none has been supplied: empty
 * lists, default cache and pool sizes, no WebView creator and logging off. setConfig stores the
 * configuration. The singleton from getInstance holds no state of its own, so every getter reads
 * the static config at call time and sees a later setConfig immediately.
 */
package com.galdetix.fasth5.core.config;

import com.galdetix.fasth5.FastWebViewCreator;
import com.galdetix.fasth5.WebConfig2;
import com.galdetix.fasth5.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SdkConfig {
    public volatile static SdkConfig instance;
    public volatile static WebConfig2 config;


    /**
     * A null argument is only logged, and any config set earlier stays in place.
     */
    public static void setConfig(WebConfig2 fastH5Config) {
        if (fastH5Config!= null){
        config = fastH5Config;
        }else{
            Logger.debug("SDKConfig init fastH5Config is null");
        }

    }
    /**
     * Double-checked locking: the volatile field makes the second null check and the published
     * instance visible across threads.
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            synchronized (SdkConfig.class) {
                if (instance == null) {
                    instance = new SdkConfig();
                }
            }
        }
        return instance;
    }

    /**
     * 获取离线包目录列表
     */
    public List<String> getOfflinePackages() {
        if (config == null) {
            return new ArrayList<>();
        }
        // Returns the configured offline packages; this and getConfigUrls both
        // give an empty list when no config is set.
        return config.getOfflinePackages();
    }

    /**
     * 默认最大缓存容量12M
     */
    public int getMaxCacheSize() {
        if (config == null || config.getMaxCacheSize() <= 0) {
            // 12582912 bytes = 12 × 1024 × 1024, used when no config is set or the configured size is
            // zero or negative.
            return WebConfig2.DEFAULT_MEMORY_LIMIT;
        }
        return config.getMaxCacheSize();    }

    /**
     * 获取云端配置文件URL列表
     */
    public List<String> getConfigUrls() {
        // A config whose getConfigUrls returns null is treated like no config, so preloadAll gets
        // an empty list and fetches nothing.
        if (config!= null && config.getConfigUrls() != null){
            return config.getConfigUrls();
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * Returns null when no config is set, so callers must handle that case.
     */
    public FastWebViewCreator getWebViewCreator() {
        if (config != null) {
            return config.getWebViewCreator();
        } else {
            return null;
        }
    }

    /**
     * 获取线程池大小（默认4）。
     */
    public int getThreadCount() {
        // A zero or negative pool size falls back to the default, the same rule the cache size
        // follows.
        if (config == null || config.getPoolSize() <= 0) {
            return WebConfig2.DEFAULT_POOL_SIZE;
        }
        return config.getPoolSize();
    };

    /**
     * 获取开关状态 是否输出日志。
     */
    public boolean isLogEnabled() {
        if (config != null) {
            return config.isLogEnabled();
        }else{
            return false;
        }
    }
}
