package com.galdetix.fasth5.internal.intercept;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galdetix.fasth5.core.SdkInitializer;
import com.galdetix.fasth5.core.WebSource;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.cloud.CloudController;
import com.galdetix.fasth5.core.config.SdkConfig;

import java.util.concurrent.TimeUnit;

/**
 * Answers a WebView request from the cache when a cloud config or an offline package covers its url.
 */
public final class WebResourceInterceptor {
    /** How long a request made during init waits for the configs to be loaded. */
    private static final long INIT_WAIT_MS = 3000;

    private WebResourceInterceptor() {
    }

    /** The cached response for the url, or null to let the WebView load it as usual. */
    public static WebResourceResponse intercept(WebView view, String url) {
        // These checks come before the wait, so a failed init or an empty url never blocks the
        // WebView thread.
        if (SdkInitializer.initFailed || SdkConfig.config == null || TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // The result of the wait is ignored. After the time-out the lookup still runs against
            // whatever configs have loaded by then.
            SdkInitializer.initLatch.await(INIT_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
        // An empty md5 means no cloud config or offline package covers this url.
        String md5 = CloudController.getCachedMd5(url);
        if (TextUtils.isEmpty(md5)) {
            return null;
        }
        WebSource source = CacheStore.getResource(url, md5);
        return source == null ? null : source.toWebResourceResponse();
    }
}
