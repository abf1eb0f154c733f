/*
 * Builds the fixtures for the fasth5 tests and puts the SDK's static state back. contextWithAssets
 * packs the offline package from the test resources into a zip laid out like an APK's assets
 * folder, and returns a wrapper over the application whose getAssets reads that zip. startServer
 * copies the server resource tree into the temporary folder and starts StandInServer on the copy,
 * routing three hosts to it. reset clears every static field the tests touch, and read drains a
 * stream as UTF-8 and closes it.
 */
package com.galdetix.fasth5;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.galdetix.fasth5.core.SdkInitializer;
import com.galdetix.fasth5.core.WebViewPool;
import com.galdetix.fasth5.core.cloud.CloudController;
import com.galdetix.fasth5.core.config.SdkConfig;
import com.galdetix.fasth5.core.offline.OfflinePackageLoader;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/** Test data of the fasth5 tests: the offline package as app assets, the cloud config server, SDK state. */
public final class FastH5TestSupport {
    /**
     * Its host is one of those startServer routes to the server, so the config fetch reaches the
     * served copy.
     */
    public static final String CONFIG_URL = "https://img-test.config.example/s/app/app-config.json";

    private FastH5TestSupport() {
    }

    /** The application with the offline package of src/test/resources/fasth5/assets in its assets, named channel. */
    public static Context contextWithAssets(File tmp, String channel) throws Exception {
        File apk = new File(tmp, "assets.apk");
        Path assets = data("assets");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // the package's dist.zip is zipped here from its dist folder (test resources are filtered as text)
            zip.putNextEntry(new ZipEntry("assets/" + channel + "/dist.zip"));
            zip.write(zip(assets.resolve("fasth5test/dist")));
            for (String name : new String[] {"md5", "config.json"}) {
                zip.putNextEntry(new ZipEntry("assets/" + channel + "/" + name));
                zip.write(Files.readAllBytes(assets.resolve("fasth5test/" + name)));
            }
        }
        AssetManager manager = new AssetManager();
        // The manager reads its assets from the zip written above.
        manager.addAssetPath(apk.getPath());
        // Only getAssets is overridden; every other call goes to the application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return manager;
            }
        };
    }

    /** A stand-in server for the config and resource hosts, serving a copy of src/test/resources/fasth5/server. */
    public static StandInServer startServer(File tmp) throws Exception {
        Path from = data("server");
        File root = new File(tmp, "server");
        try (Stream<Path> files = Files.walk(from)) {
            // Only regular files are copied; createDirectories makes their parent folders, and the
            // relative path is turned into a string so it resolves under root.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path to = root.toPath().resolve(from.relativize(file).toString());
                Files.createDirectories(to.getParent());
                // Files.copy throws if the target exists, which the fresh temporary folder of each
                // test rules out.
                Files.copy(file, to);
            }
        }
        // Only these three hosts are routed to the server; the offline host and other.example are
        // not.
        return StandInServer.start(root).pointHostsHere("img.config.example", "img-test.config.example", "cdn.config.example");
    }

    /** Puts the SDK's static state back to that of a fresh process. */
    public static void reset() {
        // A CountDownLatch cannot be raised again once counted down, so a new one is created.
        SdkInitializer.initLatch = new CountDownLatch(1);
        SdkInitializer.initialized = false;
        SdkInitializer.initFailed = false;
        SdkConfig.config = null;
        CloudController.cache.clear();
        CloudController.pendingCount = 0;
        OfflinePackageLoader.packages.clear();
        WebViewPool.instance = null;
        FastH5.contextRef = null;
    }

    public static String read(InputStream in) throws IOException {
        // The caller's stream is closed after it is read.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(folder)) {
            // Only the folder's direct entries are zipped, as flat names in sorted order, so the
            // bytes come out the same on each run.
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    private static Path data(String name) throws Exception {
        // Resolves from the classpath root as /fasth5/<name>. File(URI) accepts only a file: URI,
        // so the resources must lie in a folder, not inside a jar.
        return new File(FastH5TestSupport.class.getResource("/fasth5/" + name).toURI()).toPath();
    }
}
