/*
 * Checks how CloudController.getCachedMd5 maps a request url to an md5, using one cloud config and
 * two offline package configs written straight into static maps. The assertions fix a lookup
 * order: the cloud config comes before offline packages, and within a config its resources come
 * before its routers. A url that no config covers yields null.
 */
package com.galdetix.fasth5.core.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.galdetix.fasth5.FastH5TestSupport;
import com.galdetix.fasth5.core.offline.OfflinePackageLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudControllerTest {

    @Test
    public void cachedMd5MatchesResourcesBeforeRoutersAndTheCloudBeforeOfflinePackages() throws Exception {
        // The test writes into static maps that other tests share, so it starts from
        // FastH5TestSupport.reset().
        FastH5TestSupport.reset();
        CloudController.cache.put("cloud", config("https://a.example/h5/", "cloud", "page.js"));
        OfflinePackageLoader.packages.put("same", config("https://a.example/h5/", "offline", "old.js"));
        OfflinePackageLoader.packages.put("other", config("https://b.example/h5/", "offline-b", "old.js"));

        // An http url still matches the https baseUrl. page.js resolves as a resource even though
        // the router pattern page.* would also take it.
        assertEquals("cloud-res", CloudController.getCachedMd5("http://a.example/h5/page.js"));
        assertEquals("cloud-router", CloudController.getCachedMd5("https://a.example/h5/page/7"));
        // This resolves through the absolute resource url under the cdnUrls entry, not through
        // baseUrl.
        assertEquals("cloud-res", CloudController.getCachedMd5("https://cdn.a.example/page.js"));
        assertEquals("offline-b-router", CloudController.getCachedMd5("https://b.example/h5/page/1?x=2"));
        assertEquals("offline-b-res", CloudController.getCachedMd5("https://b.example/h5/old.js"));
        // an offline package whose baseUrl the cloud config also has is not consulted
        assertNull(CloudController.getCachedMd5("https://a.example/h5/old.js"));
        assertNull(CloudController.getCachedMd5("https://c.example/h5/page.js"));
    }

    /**
     * The JSON is built by unescaped concatenation, so arguments must not contain quotes or
     * backslashes. Every config gets the same cdn url, an absolute cdn resource and a page.*
     * router, with md5s tagged md5-res and md5-router.
     */
    private static CloudConfig config(String baseUrl, String md5, String resource) throws Exception {
        return CloudConfig.parse(new JSONObject("{\"baseUrl\":\"" + baseUrl + "\",\"cdnUrls\":[\"https://cdn.a.example/\"],"
                + "\"resources\":[{\"url\":\"" + resource + "\",\"md5\":\"" + md5 + "-res\"},"
                + "{\"url\":\"https://cdn.a.example/page.js\",\"md5\":\"" + md5 + "-res\"}],"
                + "\"routers\":[{\"url\":\"page.js\",\"regx\":\"page.*\",\"md5\":\"" + md5 + "-router\"}]}"));
    }
}
