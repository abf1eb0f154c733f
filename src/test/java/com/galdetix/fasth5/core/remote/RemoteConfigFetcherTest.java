/*
 * Drives RemoteConfigFetcher.fetchConfigJson against a local StandInServer that serves
 * s/app/app-config.json. It checks which body comes back across a 304, a fresh 200, an error
 * status and a refused connection. After the first fetch, each case returns the last body the
 * server actually sent for that url. A url that never got a body throws instead.
 */
package com.galdetix.fasth5.core.remote;

import static com.galdetix.fasth5.FastH5TestSupport.CONFIG_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.galdetix.fasth5.FastH5;
import com.galdetix.fasth5.FastH5TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteConfigFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;

    /**
     * Stops a server the test left running and drops the app.hosts override, so later tests reach
     * neither.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("app.hosts");
    }

    @Test
    public void fetchKeepsTheBodyAndFallsBackToItOn304ErrorAndFailure() throws Exception {
        FastH5TestSupport.reset();
        FastH5.contextRef = new WeakReference<>(RuntimeEnvironment.getApplication());
        server = FastH5TestSupport.startServer(tmp.getRoot());
        assertEquals("https://img-test.config.example/h5/", baseUrl());

        // unchanged on the server (same Last-Modified): 304, and the kept body is used
        File file = new File(server.root(), "s/app/app-config.json");
        long modified = file.lastModified();
        Files.write(file.toPath(), "{\"baseUrl\":\"https://new.example/\"}".getBytes(StandardCharsets.UTF_8));
        // Restoring the old timestamp keeps Last-Modified unchanged even though the content
        // differs. The server therefore answers 304 and the new baseUrl stays unseen.
        file.setLastModified(modified);
        assertEquals("https://img-test.config.example/h5/", baseUrl());
        // newer on the server: 200 with the new body
        file.setLastModified(modified + 5000);
        assertEquals("https://new.example/", baseUrl());

        // an error status, then no server at all: the last body kept
        file.delete();
        assertEquals("https://new.example/", baseUrl());
        server.stop();
        server = null;
        // ServerSocket(0) takes a free port, and try-with-resources closes it before the fetch.
        // The host is therefore pointed at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("app.hosts", "img-test.config.example=http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals("https://new.example/", baseUrl());
        // nothing kept for a url that never answered
        assertThrows(Exception.class, () -> RemoteConfigFetcher.fetchConfigJson("https://img-test.config.example/other.json"));
    }

    /**
     * Fetches CONFIG_URL afresh on every call, so each assertion sees the fetcher's current
     * answer.
     */
    private static String baseUrl() throws Exception {
        return RemoteConfigFetcher.fetchConfigJson(CONFIG_URL).getString("baseUrl");
    }
}
