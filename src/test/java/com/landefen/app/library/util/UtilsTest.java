/*
 * Checks a set of static helpers under Robolectric. The helpers cover package lookup and the user
 * agent, content URIs for shared files, bitmap to Base64 round trips, scrolling a ScrollView to
 * its top, and the Logger's switch for writing files. setUp binds the same Robolectric application
 * into AppContextHolder and MmkvUtils before every test. Tests that write files send their output
 * into a TemporaryFolder.
 */
package com.landefen.app.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.landefen.app.support.log.LogWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so log files from one
     * test never show up in another test's listing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MmkvUtils.init(app);
    }

    @Test
    public void packagesAreLookedUp() {
        // The app's own package always counts as installed under Robolectric, while a made-up name
        // must give false.
        assertTrue(PackageUtils.isPackageInstalled(app, app.getPackageName()));
        assertFalse(PackageUtils.isPackageInstalled(app, "no.such.app"));
        assertTrue(UserAgentHelper.getUserAgent().contains("package/" + app.getPackageName()));
        // The SDK level Robolectric runs with is expected to lie above 21.
        assertTrue(DeviceUtils.isAboveSdk(21));
    }

    @Test
    public void filesAreSharedThroughTheAppsProvider() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "a.png");
        // One byte is written so that the file really exists when its URI is built.
        Files.write(file.toPath(), new byte[]{1});
        Uri uri = FileUriUtils.getUri(app, file);
        assertEquals("content", uri.getScheme());
        // The expected authority is the package name followed by ".share_file".
        assertEquals(app.getPackageName() + ".share_file", uri.getAuthority());
    }

    @Test
    public void bitmapsSurviveTheirConversions() {
        // For example, a 3 by 2 red bitmap goes to Base64 and back, and its width of 3 must come
        // through unchanged.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Bitmap back = BitmapUtils.decodeBase64ToBitmap(BitmapUtils.bitmapToBase64(bitmap));
        assertNotNull(back);
        assertEquals(3, back.getWidth());
        // A path that does not exist gives an empty string, not null or an exception.
        assertEquals("", BitmapUtils.fileToBase64(new File(folder.getRoot(), "none.png").getPath()));
    }

    @Test
    public void aScrollViewBelowOthersScrollsToItsTop() {
        // Layout under test: a 50 px view sits above a 100 px high ScrollView whose 1000 px
        // content makes it scrollable, so at most 1000 - 100 = 900 px can be scrolled.
        LinearLayout parent = new LinearLayout(app);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.addView(new View(app), new LinearLayout.LayoutParams(100, 50));
        ScrollView scroll = new ScrollView(app);
        View content = new View(app);
        content.setMinimumHeight(1000);
        scroll.addView(content);
        parent.addView(scroll, new LinearLayout.LayoutParams(100, 100));
        // 150 px is exactly 50 + 100, so both children get their full fixed heights.
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 150);
        // An offset of 300 lies within the 900 px range, so the view really is scrolled away from
        // the top before the helper runs.
        scroll.scrollTo(0, 300);
        DrawableUtils.scrollViewToTop(scroll);
        // Idling the main looper for 200 ms lets any posted or animated scroll run to its end
        // before the offset is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void loggerWritesItsFileOnlyWhenSwitchedOn() throws Exception {
        // logRootDir is static, so it is pointed at this test's empty folder to make the file
        // count below exact.
        LogWriter.logRootDir = folder.getRoot().getPath();
        Logger.setPrintEnabled(true);
        Logger.setWriteEnabled(false);
        Logger.logInfo("not written");
        Logger.setWriteEnabled(true);
        Logger.logInfo("written");
        // Both switches are turned off again because the Logger keeps them across tests.
        Logger.setPrintEnabled(false);
        Logger.setWriteEnabled(false);
        File[] files = folder.getRoot().listFiles();
        // Exactly one file is expected. "written" also matches inside "not written", so the second
        // check is what proves the first message stayed out.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("written") && !text.contains("not written"));
    }
}
