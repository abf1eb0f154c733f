/*
 * Runs FastH5 end to end under Robolectric. setUp resets the SDK's static state and builds a
 * context whose assets hold the offline package under the channel "fasth5test". The first test
 * starts the server, initializes with the config URL and the offline package, waits for initLatch,
 * then polls the cache until the prefetch is through before asking FastH5WebViewClientWrap what it
 * serves. The other tests cover the WebView pool and an init with no config URLs. tearDown stops
 * the server only if a test started one.
 */
package com.galdetix.fasth5;

import static com.galdetix.fasth5.FastH5TestSupport.CONFIG_URL;
import static com.galdetix.fasth5.FastH5TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galdetix.fasth5.core.SdkInitializer;
import com.galdetix.fasth5.core.WebViewPool;
import com.galdetix.fasth5.core.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FastH5Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before the context is built, because earlier tests leave static SDK state behind.
        FastH5TestSupport.reset();
        context = FastH5TestSupport.contextWithAssets(tmp.getRoot(), "fasth5test");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void initExtractsFetchesAndTheWrapperServesCoveredUrlsFromTheCache() throws Exception {
        server = FastH5TestSupport.startServer(tmp.getRoot());
        // The inner client answers only URLs ending in inner.js and returns null for all others;
        // the wrapper falls through to it for URLs it does not cover.
        FastH5WebViewClientWrap wrap = new FastH5WebViewClientWrap(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return url.endsWith("inner.js") ? new WebResourceResponse("text/javascript", "utf-8",
                        new ByteArrayInputStream("inner".getBytes(StandardCharsets.UTF_8))) : null;
            }
        });

        FastH5.init(context, new WebConfig2.Builder().setLogEnabled(false)
                .setConfigUrls(CONFIG_URL).setOfflinePackages("fasth5test").build());
        // await returns false on timeout, so a stalled init fails the test instead of hanging it.
        assertTrue(SdkInitializer.initLatch.await(10, TimeUnit.SECONDS));
        // main.js is the config's last resource: once it is cached, the prefetch is through
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms until the entry is valid or the 10 second deadline passes.
        while (!CacheStore.isValid(null, "a46083bdbe4b6ea9a0a1e4baaa46a06e") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        WebView view = new WebView(context);
        // The WebResourceRequest overload is used here and the String overload below, so both are
        // covered.
        WebResourceResponse main = wrap.shouldInterceptRequest(view, request("https://img-test.config.example/h5/main.js"));
        assertEquals(200, main.getStatusCode());
        // The cached response carries status 200, an open CORS header and the resource's mime
        // type.
        Map<String, String> headers = main.getResponseHeaders();
        assertEquals("*", headers.get("Access-Control-Allow-Origin"));
        assertEquals("text/javascript", main.getMimeType());
        assertEquals("console.log(\"main\");\n", read(main.getData()));
        // a router with inline content, a resource on the cdn, and the offline package's router and resource
        assertEquals("<html>home</html>",
                read(wrap.shouldInterceptRequest(view, "https://img-test.config.example/h5/home.html?from=app").getData()));
        assertEquals("body{color:red}\n", read(wrap.shouldInterceptRequest(view, "https://cdn.config.example/h5/style.css").getData()));
        assertEquals("<html><body>offline</body></html>\n",
                read(wrap.shouldInterceptRequest(view, "https://h5.offline.example/app/index.html").getData()));
        assertEquals("console.log(\"offline\");\n",
                read(wrap.shouldInterceptRequest(view, "https://h5.offline.example/app/app.js").getData()));

        // md5 mismatch and a missing file were not cached: the WebView loads them itself
        assertNull(wrap.shouldInterceptRequest(view, "https://img-test.config.example/h5/bad.js"));
        assertNull(wrap.shouldInterceptRequest(view, "https://img-test.config.example/h5/gone.js"));
        // not covered: the inner client answers first, else the WebView loads it
        assertEquals("inner", read(wrap.shouldInterceptRequest(view, "https://other.example/inner.js").getData()));
        // An uncovered URL that the inner client also declines comes back null, so the WebView
        // loads it.
        assertNull(wrap.shouldInterceptRequest(view, request("https://other.example/page.html")));
    }

    @Test
    public void poolHandsOutRecyclesAndPreloadsWebViews() {
        // Called with no arguments, the URL and package lists give nothing to fetch or extract;
        // the pool holds up to 3 views, built by WebView::new.
        FastH5.init(context, new WebConfig2.Builder().setConfigUrls().setOfflinePackages()
                .setPoolSize(3).setWebViewCreator(WebView::new).build());
        Context screen = new ContextWrapper(context);

        WebView pooled = FastH5.obtainWebView(screen);
        // A pooled view is handed out wrapped in a MutableContextWrapper whose base is the
        // caller's context.
        assertSame(screen, ((MutableContextWrapper) pooled.getContext()).getBaseContext());
        new FrameLayout(screen).addView(pooled);
        // Recycling detaches the view from its parent and rebases its wrapper on the application,
        // so the idle view no longer holds the screen's context.
        FastH5.recycleWebView(pooled);
        assertNull(pooled.getParent());
        assertSame(RuntimeEnvironment.getApplication(), ((MutableContextWrapper) pooled.getContext()).getBaseContext());
        assertTrue(WebViewPool.getInstance().idleQueue.contains(pooled));
        // Text zoom is back at 100 after recycling.
        assertEquals(100, pooled.getSettings().getTextZoom());

        WebView foreign = new WebView(screen);
        // A view that did not come from the pool is not taken into the idle queue.
        FastH5.recycleWebView(foreign);
        assertFalse(WebViewPool.getInstance().idleQueue.contains(foreign));

        FastH5.preload(screen, "https://img-test.config.example/h5/home.html");
        // Preloading puts a view into activeViews and loads the URL in it; this reads the first
        // active view, assuming the preload made the only one.
        WebView preloading = WebViewPool.getInstance().activeViews.keySet().iterator().next();
        assertEquals("https://img-test.config.example/h5/home.html", shadowOf(preloading).getLastLoadedUrl());
    }

    @Test
    public void preloadBeforeInitIsIgnoredAndInitWithoutConfigUrlsCompletes() throws Exception {
        // This happens before init; the test checks only that init completes afterwards.
        FastH5.preload(context, "https://img-test.config.example/h5/home.html");
        FastH5.init(context, new WebConfig2.Builder().setWebViewCreator(WebView::new).build());
        // Even with no config URLs, init counts down the latch and marks the SDK initialized.
        assertTrue(SdkInitializer.initLatch.await(5, TimeUnit.SECONDS));
        assertTrue(SdkInitializer.isInitialized());
    }

    private static WebResourceRequest request(String url) {
        // A minimal GET request: only getUrl carries data, it is never for the main frame or a
        // redirect, and its headers are null.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
