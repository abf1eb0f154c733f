/*
 * Runs OfflinePackageLoader.extractPackage twice on a package from test assets, to show that it
 * unzips into the cache only while the package's md5 is unrecorded. The first run makes the
 * package's files readable from CacheStore by url and md5, writes the md5 record and removes the
 * temp folder. The second run comes after the cache is wiped: it skips the unzip but still
 * registers the package's config.
 */
package com.galdetix.fasth5.core.offline;

import static com.galdetix.fasth5.FastH5TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.galdetix.fasth5.FastH5;
import com.galdetix.fasth5.FastH5TestSupport;
import com.galdetix.fasth5.core.cache.CacheStore;
import com.galdetix.fasth5.core.util.ZipUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflinePackageLoaderTest {
    private static final String INDEX_MD5 = "d3be59a243dc137d33136c39973e8740";
    private static final String APP_JS_MD5 = "ced8c33b857ec63e7295073028ab8489";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsAPackageOnceAndSkipsItWhenAlreadyExtracted() throws Exception {
        FastH5TestSupport.reset();
        Context context = FastH5TestSupport.contextWithAssets(tmp.getRoot(), "fasth5test");
        // FastH5.contextRef and CacheStore both get this asset-backed context before anything is
        // extracted.
        FastH5.contextRef = new WeakReference<>(context);
        CacheStore.init(context);

        OfflinePackageLoader.extractPackage(context, "fasth5test");
        assertEquals("console.log(\"offline\");\n",
                read(CacheStore.getResource("https://h5.offline.example/app/app.js", APP_JS_MD5).getInputStream()));
        assertTrue(CacheStore.isValid(null, INDEX_MD5));
        // After this one package, the record is a single comma-terminated entry.
        assertEquals("fasth5test-1,", OfflinePackageLoader.readMd5Record());
        assertFalse(new File(context.getFilesDir(), "fast_h5/temp/fasth5test").exists());

        // the next start finds the package's md5 recorded: no unzip, but its config is known again
        ZipUtil.delete(new File(context.getFilesDir(), "fast_h5/cache").getPath());
        CacheStore.init(context);
        // Clearing packages makes the last assertion prove that the second call registers the
        // config again, rather than keeping the first one's.
        OfflinePackageLoader.packages.clear();
        OfflinePackageLoader.extractPackage(context, "fasth5test");
        // The entry is still invalid in the rebuilt cache, which shows the zip was not unpacked
        // again.
        assertFalse(CacheStore.isValid(null, INDEX_MD5));
        assertEquals("https://h5.offline.example/app/", OfflinePackageLoader.packages.get("fasth5test").getBaseUrl());
    }
}
