/*
 * Holds the settings passed to FastH5.init: WebView pool size, cache limit in bytes, cloud config
 * URLs, asset directories of offline packages, a logging switch and a WebView creator. Values are
 * collected on the Builder and copied field by field into a config by build, after which the
 * getters read them and setOfflinePackages can replace the package list.
 */
package com.galdetix.fasth5;

import java.util.Arrays;
import java.util.List;

public class WebConfig2 {
    /**
     * 12 * 1024 * 1024 = 12,582,912 bytes; DEFAULT_CACHE_BYTES below is 1024 * 1024 = 1,048,576
     * bytes.
     */
    public static final int DEFAULT_MEMORY_LIMIT = 12 * 1024 * 1024;
    public static final int DEFAULT_CACHE_BYTES = 1024 * 1024;
    public static final int DEFAULT_POOL_SIZE = 4;
    public List<String> offlinePackages;
    public int maxCacheSize;
    public List<String> configUrls;
    public FastWebViewCreator webViewCreator;
    public boolean logEnabled;
    public int poolSize;

    /**
     * Leaves every field at its Java default: null lists, a null creator, zero sizes and logging
     * off.
     */
    public WebConfig2() {
    }

    public WebConfig2(Builder builder) {
        this.poolSize = builder.poolSize;
        this.maxCacheSize = builder.maxCacheSize;
        // Lists are assigned by reference, so the config and the builder share the same list
        // objects.
        this.configUrls = builder.configUrls;
        // Goes through the setter so offline packages follow the same path as a later dynamic update.
        setOfflinePackages(builder.offlinePackages);
        this.logEnabled = builder.logEnabled;
        this.webViewCreator = builder.webViewCreator;
    }

    public List<String> getOfflinePackages() {
        // Returns the stored list itself, not a copy.
        return offlinePackages;
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public List<String> getConfigUrls() {
        return configUrls;
    }

    public FastWebViewCreator getWebViewCreator() {
        return webViewCreator;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * 动态设置离线包（assets 中的目录）
     */
    public void setOfflinePackages(List<String> offlinePackages) {
        this.offlinePackages = offlinePackages;
    }

    public static final class Builder {
        public int poolSize;
        public int maxCacheSize;
        public List<String> configUrls;
        public List<String> offlinePackages;
        public boolean logEnabled;
        public FastWebViewCreator webViewCreator;

        public Builder() {
        }

        /**
         * 设置离线包在 assets 中的目录
         */
        public Builder setOfflinePackages(String... offlinePackages) {
            // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove
            // on it throws UnsupportedOperationException; calling with no arguments gives an empty
            // list, not null.
            this.offlinePackages = Arrays.asList(offlinePackages);
            return this;
        }

        /**
         * Unset fields stay at Java defaults: zero counts, null lists and logEnabled false; the
         * DEFAULT_ constants are not applied here.
         */
        public WebConfig2 build() {
            return new WebConfig2(this);
        }

        /**
         * 设置缓存的最大容量（字节）
         */
        public Builder setMaxCacheSize(int maxCacheSize) {
            // There is no range check, so zero or a negative value is stored as given.
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        /**
         * 设置云端配置文件的地址
         */
        public Builder setConfigUrls(String... configUrls) {
            // Same fixed-size, array-backed list as setOfflinePackages.
            this.configUrls = Arrays.asList(configUrls);
            return this;
        }

        /**
         * 指定创建WebView所用的创建器
         */
        public Builder setWebViewCreator(FastWebViewCreator webViewCreator) {
            this.webViewCreator = webViewCreator;
            return this;
        }

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * 设置WebView池的大小，也是后台线程数
         */
        public Builder setPoolSize(int poolSize) {
            this.poolSize = poolSize;
            return this;
        }
    }
}
