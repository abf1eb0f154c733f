package com.valnelix.downloads;

import static com.valnelix.downloads.DownloadsExample.HOST;
import static com.valnelix.downloads.DownloadsExample.await;
import static com.valnelix.downloads.DownloadsExample.info;
import static com.valnelix.downloads.DownloadsExample.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadManagerClientTest {
    private Application app;
    private File folder;
    private StandInServer server;
    private DownloadManagerClient client;

    /** Records what reaches a download's notifier. */
    private static class Recorder extends ProgressNotifier {
        /**
         * Holds one entry per run of identical status-and-reason text, in arrival order, such as
         * "STATUS_PAUSED PAUSED_BY_USER".
         */
        final List<String> statuses = new ArrayList<>();
        /**
         * The last path given to notifyPathChange, or null until one arrives; the resume test
         * waits on it.
         */
        String path;

        /**
         * Progress is ignored; tests read byte counts from queried rows instead.
         */
        @Override
        public void notifyProgress(long currentBytes, long totalBytes, long bytesPerSec) {
        }

        @Override
        public void notifyStatus(int status, int reason) {
            String text = DownloadManagerClient.statusToString(status) + " " + DownloadManagerClient.pauseReasonToString(reason);
            // Only a change in the text is appended, so five running reports in a row leave one
            // entry, while a paused report between two running ones gives three entries. A change
            // of reason alone also counts as a change.
            if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(text)) statuses.add(text);
        }

        @Override
        public void notifyPathChange(String path) {
            this.path = path;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new temporary folder per test, which startServer fills with freshly written files.
        folder = Files.createTempDirectory("downloads").toFile();
        server = DownloadsExample.startServer(folder);
        client = DownloadManagerClient.getInstance(app);
    }

    @After
    public void tearDown() {
        // The client is shut down before the server, with the same priority value the example
        // uses.
        client.shutdownForPriority(80);
        server.stop();
    }

    @Test
    public void storedStatusesReadAsFilterFlagsWithReasons() {
        DownloadEnvironment.release();
        int[][] expected = {
                {190, DownloadManagerClient.FILTER_PENDING, 0},
                {192, DownloadManagerClient.FILTER_RUNNING, 0},
                {193, DownloadManagerClient.FILTER_PAUSED, DownloadManagerClient.PAUSED_BY_USER},
                {194, DownloadManagerClient.FILTER_PAUSED, DownloadManagerClient.PAUSED_WAITING_TO_RETRY},
                {195, DownloadManagerClient.FILTER_PAUSED, DownloadManagerClient.PAUSED_WAITING_FOR_NETWORK},
                {196, DownloadManagerClient.FILTER_PAUSED, DownloadManagerClient.PAUSED_QUEUED_FOR_WIFI},
                {200, DownloadManagerClient.FILTER_SUCCESSFUL, 0},
                {404, DownloadManagerClient.FILTER_FAILED, 404},
                {489, DownloadManagerClient.FILTER_FAILED, DownloadManagerClient.ERROR_CANNOT_RESUME},
                {492, DownloadManagerClient.FILTER_FAILED, DownloadManagerClient.ERROR_FILE_ERROR},
                {490, DownloadManagerClient.FILTER_CANCELED, 0}};
        // Each row's uri ends in its own status code, such as HOST + "/404", so info() in the next
        // loop finds that row alone by its uri.
        for (int[] row : expected) {
            ContentValues values = new ContentValues();
            values.put("uri", HOST + "/" + row[0]);
            values.put("status", row[0]);
            app.getContentResolver().insert(client.getBaseUri(), values);
        }
        // The second column is the filter flag that the stored code must read as, and the third is
        // the reason: 404 keeps the HTTP code as its reason, while 190, 192, 200 and 490 read with
        // reason 0.
        for (int[] row : expected) {
            DownloadInfo info = info(client, HOST + "/" + row[0]);
            assertEquals("status " + row[0], row[1], info.status);
            assertEquals("reason " + row[0], row[2], info.reason);
        }
        // The four paused rows are 193 to 196, each with its own pause reason.
        assertEquals(4, client.queryDownloads(new DownloadManagerClient.DownloadQuery()
                .filterByStatus(DownloadManagerClient.FILTER_PAUSED)).size());
        // canceled rows are counted among the failed ones
        assertEquals(4, client.queryDownloads(new DownloadManagerClient.DownloadQuery()
                .filterByStatus(DownloadManagerClient.FILTER_FAILED)).size());
        // A uri filter with no match gives an empty list (see the cancel test), but this status
        // filter is expected to give null.
        assertNull(client.queryDownloads(new DownloadManagerClient.DownloadQuery().filterByStatus(64)));
    }

    @Test
    public void pausedDownloadResumesWhereItStoppedIntoTheFallbackFolder() throws Exception {
        // The /slow/ route sends 16 KB every 50 ms, so this 512 KB file takes about 1.6 s and can
        // be caught part way.
        String url = HOST + "/slow/video.bin";
        Recorder recorder = new Recorder();
        client.enqueueRequest(new DownloadManagerClient.DownloadRequest(url)
                .setFallbackHintUri(Uri.parse("file:///dev/null/video.bin")), recorder);
        // Waits until some bytes are written, so the pause lands mid-transfer.
        await(() -> info(client, url) != null && info(client, url).currentBytes > 0);
        client.pauseDownload(url, recorder);
        await(() -> recorder.statuses.contains("STATUS_PAUSED PAUSED_BY_USER"));
        // The first wait lets a chunk already in flight land. The length must then stay the same
        // for another 500 ms, in which a running transfer would add about ten 16 KB chunks.
        Thread.sleep(500);
        long pausedAt = new File(info(client, url).dataPath).length();
        Thread.sleep(500);
        assertEquals(pausedAt, new File(info(client, url).dataPath).length());

        client.resumeDownload(url, recorder);
        await(() -> recorder.path != null);
        File file = new File(info(client, url).dataPath);
        // The finished file must equal the source byte for byte, so a misplaced or repeated
        // resumed part would fail here.
        assertArrayEquals(Files.readAllBytes(new File(folder, "video.bin").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), recorder.path);
        // The downloaded uri is the plain path parsed as a Uri, with no file scheme.
        assertEquals(Uri.parse(file.getPath()), client.getDownloadedUri(url));
        // The last recorded entry, not just any entry, must be success.
        assertEquals("STATUS_SUCCESSFUL 0", recorder.statuses.get(recorder.statuses.size() - 1));
    }

    @Test
    public void canceledDownloadLosesItsFileAndLetsTheNextOneRun() throws Exception {
        // With one slot, the second download has to wait while the first one holds it.
        client.setMaxConcurrentDownloads(1);
        String first = HOST + "/slow/archive.bin";
        String second = HOST + "/photo.jpg";
        Recorder recorder = new Recorder();
        client.enqueueRequest(new DownloadManagerClient.DownloadRequest(first), recorder);
        await(() -> info(client, first) != null && info(client, first).currentBytes > 0);
        client.enqueueRequest(new DownloadManagerClient.DownloadRequest(second), null);
        // 200 ms is enough time for the second download to have started if a slot had been free.
        Thread.sleep(200);
        assertEquals(DownloadManagerClient.FILTER_PENDING, status(client, second));

        // The partial file's path is read before canceling, because the row's file is gone
        // afterwards.
        String path = info(client, first).dataPath;
        client.cancelDownload(first, recorder);
        await(() -> recorder.statuses.contains("STATUS_CANCELED 0"));
        // Canceling frees the only slot, so the pending download then runs to success.
        await(() -> status(client, second) == DownloadManagerClient.FILTER_SUCCESSFUL);
        assertFalse(new File(path).exists());
        assertNull(client.getDownloadedUri(first));

        // Removing deletes the row itself, so the uri filter then gives an empty list rather than
        // null.
        client.removeDownload(first);
        assertTrue(client.queryDownloads(new DownloadManagerClient.DownloadQuery().filterByUri(first)).isEmpty());
    }

    @Test
    public void serverErrorsAreRetriedUpToTheLimitAndClientErrorsFailAtOnce() throws Exception {
        AtomicInteger busyCalls = new AtomicInteger();
        // Every request to /busy is counted and answered with 503 and an empty body.
        server.route("/busy", exchange -> {
            busyCalls.incrementAndGet();
            StandInServer.send(exchange, 503, "text/plain", new byte[0]);
        });
        String busy = HOST + "/busy";
        String missing = HOST + "/missing.bin";
        Recorder recorder = new Recorder();
        // A retry limit of 2 means a first attempt plus two retries: three requests and three
        // counted failures.
        client.enqueueRequest(new DownloadManagerClient.DownloadRequest(busy).setRetryLimit(2), recorder);
        client.enqueueRequest(new DownloadManagerClient.DownloadRequest(missing), null);

        // The 404 fails at once with numFailed left at 0, so this client error is not retried.
        await(() -> status(client, missing) == DownloadManagerClient.FILTER_FAILED);
        assertEquals(404, info(client, missing).reason);
        assertEquals(0, info(client, missing).numFailed);

        await(() -> status(client, busy) == DownloadManagerClient.FILTER_FAILED);
        DownloadInfo info = info(client, busy);
        assertEquals(503, info.reason);
        assertEquals(3, info.numFailed);
        assertEquals(3, busyCalls.get());
        // Between attempts the row passes through paused, with the waiting-to-retry reason.
        assertTrue(recorder.statuses.contains("STATUS_PAUSED PAUSED_WAITING_TO_RETRY"));
    }
}
