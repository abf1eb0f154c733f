package com.landefen.app.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.galdetix.fasth5.FastH5TestSupport;
import com.galdetix.fasth5.core.SdkInitializer;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.cloud.CloudController;
import com.galdetix.fasth5.core.offline.OfflinePackageLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class H5SdkManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void initLoadsTheOnlineChannelPackageAndConfig() throws Exception {
        // Reset first, because the latch and caches checked below are static and would otherwise
        // carry over from earlier tests.
        FastH5TestSupport.reset();
        server = FastH5TestSupport.startServer(tmp.getRoot());
        Context context = FastH5TestSupport.contextWithAssets(tmp.getRoot(), "fasth5online");

        H5SdkManager.init(context);
        // await returns false after 10 s, so a stalled init fails the test instead of hanging it.
        assertTrue(SdkInitializer.initLatch.await(10, TimeUnit.SECONDS));
        assertEquals("https://img-test.config.example/h5/",
                CloudController.cache.get("https://img.config.example/s/app/app-config.json").getBaseUrl());
        assertEquals("https://h5.offline.example/app/", OfflinePackageLoader.packages.get("fasth5online").getBaseUrl());
        assertTrue(CacheStore.isValid(null, "ced8c33b857ec63e7295073028ab8489"));
    }
}
