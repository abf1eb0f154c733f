/*
 * Serves two roles: a runnable walkthrough and a set of static helpers that the client test
 * imports. The walkthrough enqueues, pauses, resumes, cancels, removes and fails downloads while
 * printing what each notifier reports. startServer writes three seeded random files and adds a
 * throttled /slow/ route that honours a Range start, so pauses and cancels can be caught
 * mid-transfer. info and status read a row back through a uri query. await polls a condition while
 * running queued main-looper work, which is how notifier callbacks get delivered under
 * Robolectric.
 */
package com.valnelix.downloads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The downloads example: plays the caller's part (nothing in the app calls DownloadManagerClient).
 * Run it with: mvn -q test -Dtest=DownloadsExample
 * Real downloads from the stand-in server through the app's downloads provider, with each call's effect printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadsExample {
    /**
     * startServer passes this host name to pointHostsHere, and every test URL is built on it.
     */
    static final String HOST = "http://files.download.example";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = startServer(Files.createTempDirectory("downloads").toFile());
        DownloadManagerClient client = DownloadManagerClient.getInstance(app);
        try {
            client.setDebugEnabled(true);
            client.setMaxConcurrentDownloads(2);
            client.setMaxConcurrentDownloads(4);
            System.out.println("max concurrent downloads: " + client.getMaxConcurrentDownloads() + " (the first value set stays)");

            String photo = HOST + "/photo.jpg";
            // The hint names a file in a photos subfolder of the app's own files directory.
            File photoFile = new File(app.getFilesDir(), "photos/photo.jpg");
            ProgressNotifier photoNotifier = printer("photo");
            client.enqueueRequest(new DownloadManagerClient.DownloadRequest(photo)
                    .setHintUri(Uri.fromFile(photoFile)).setMimeType("image/jpeg").setRetryLimit(3)
                    .setAllowedNetworkTypes(DownloadManagerClient.DownloadRequest.NETWORK_MOBILE), photoNotifier);
            // This wait reads the notifier's own DownloadInfo instead of querying the provider,
            // and it needs both a non-null value and success.
            await(() -> photoNotifier.getDownloadInfo() != null
                    && photoNotifier.getDownloadInfo().status == DownloadManagerClient.FILTER_SUCCESSFUL);
            System.out.println("downloaded uri of the photo: " + client.getDownloadedUri(photo));

            String video = HOST + "/slow/video.bin";
            client.enqueueRequest(new DownloadManagerClient.DownloadRequest(video)
                    .setFallbackHintUri(Uri.parse("file:///dev/null/video.bin")), printer("video"));
            await(() -> info(client, video) != null && info(client, video).currentBytes > 0);
            // Pause and resume get a null notifier here, whereas the client test passes its
            // Recorder.
            client.pauseDownload(video, null);
            await(() -> status(client, video) == DownloadManagerClient.FILTER_PAUSED);
            List<DownloadInfo> paused = client.queryDownloads(new DownloadManagerClient.DownloadQuery()
                    .filterByStatus(DownloadManagerClient.FILTER_PAUSED));
            System.out.println("paused downloads: " + paused);
            client.resumeDownload(video, null);
            await(() -> status(client, video) == DownloadManagerClient.FILTER_SUCCESSFUL);

            String archive = HOST + "/slow/archive.bin";
            client.enqueueRequest(new DownloadManagerClient.DownloadRequest(archive), printer("archive"));
            // Waiting for running, not just for a row, makes the cancel hit an active transfer. At
            // 32 chunks of 16 KB sent 50 ms apart, the 512 KB archive runs for about 1.6 s.
            await(() -> status(client, archive) == DownloadManagerClient.FILTER_RUNNING);
            client.cancelDownload(archive, null);
            await(() -> status(client, archive) == DownloadManagerClient.FILTER_CANCELED);
            client.removeDownload(archive);
            // After removeDownload no row matches, so this prints null.
            System.out.println("archive after remove: " + info(client, archive));

            String missing = HOST + "/missing.bin";
            // missing.bin is not among the written files; the client test expects such a download
            // to fail with reason 404 and no retries.
            client.enqueueRequest(new DownloadManagerClient.DownloadRequest(missing).setRetryLimit(1), printer("missing"));
            await(() -> status(client, missing) == DownloadManagerClient.FILTER_FAILED);

            // The two flags are OR-ed together to ask for rows of either status in one query.
            for (DownloadInfo info : client.queryDownloads(new DownloadManagerClient.DownloadQuery()
                    .filterByStatus(DownloadManagerClient.FILTER_SUCCESSFUL | DownloadManagerClient.FILTER_FAILED))) {
                System.out.println("finished: " + info);
            }
        } finally {
            // Runs even when an await times out, so the server is still stopped.
            client.shutdownForPriority(80);
            server.stop();
        }
    }

    /** A notifier that prints each change of status and the file of a finished download. */
    static ProgressNotifier printer(String name) {
        return new ProgressNotifier() {
            // Starts at 0, so the first non-zero status reported is printed.
            int lastStatus;

            @Override
            public void notifyProgress(long currentBytes, long totalBytes, long bytesPerSec) {
                System.out.println(name + ": " + currentBytes + "/" + totalBytes + " bytes, " + bytesPerSec + " B/s");
            }

            @Override
            public void notifyStatus(int status, int reason) {
                // Only a change of status prints; a new reason under the same status does not. The
                // client test's Recorder differs here, since it also compares reasons.
                if (status != lastStatus) {
                    System.out.println(name + ": " + DownloadManagerClient.statusToString(status) + " "
                            + DownloadManagerClient.pauseReasonToString(reason));
                }
                lastStatus = status;
            }

            @Override
            public void notifyPathChange(String path) {
                System.out.println(name + ": saved as " + path);
            }
        };
    }

    static DownloadInfo info(DownloadManagerClient client, String url) {
        // If several rows match, the first is used; a null or empty result gives null.
        List<DownloadInfo> rows = client.queryDownloads(new DownloadManagerClient.DownloadQuery().filterByUri(url));
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    static int status(DownloadManagerClient client, String url) {
        DownloadInfo info = info(client, url);
        // 0 stands for no row, so a wait for a given status keeps polling until the row exists.
        return info == null ? 0 : info.status;
    }

    /** Waits up to 20 s for the condition, delivering the main thread's notifications meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Idling the main looper runs callbacks posted from other threads, such as the
            // notifier updates that some conditions wait on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle after success delivers callbacks posted since the final check, so the caller
        // sees them before it asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stand-in server with three files (photo.jpg, video.bin, archive.bin of random bytes) and,
     * under /slow/, the same files sent slowly (16 KB each 50 ms, with Range), pointed at by HOST.
     */
    static StandInServer startServer(File folder) throws IOException {
        // With the fixed seed 7 the bytes are the same on every run, drawn in the order photo,
        // video, archive; changing that order changes every file.
        Random random = new Random(7);
        for (String name : new String[]{"photo.jpg", "video.bin", "archive.bin"}) {
            // 96 KB for the photo and 512 KB (524288 bytes) for each of the other two.
            byte[] bytes = new byte[name.startsWith("photo") ? 96 * 1024 : 512 * 1024];
            random.nextBytes(bytes);
            Files.write(new File(folder, name).toPath(), bytes);
        }
        StandInServer server = StandInServer.start(folder);
        // The path after /slow/ names a file in the folder; for example, /slow/video.bin sends
        // video.bin.
        server.route("/slow/", exchange -> sendSlowly(exchange, new File(folder,
                exchange.getRequestURI().getPath().substring("/slow/".length()))));
        return server.pointHostsHere(Uri.parse(HOST).getHost());
    }

    private static void sendSlowly(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Takes the start offset from a header such as "bytes=163840-", giving 163840; without the
        // header the start is 0.
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        // For the 524288-byte video starting at 163840, the header is "bytes
        // 163840-524287/524288", the status is 206 and the length is 360448. A start of 0 gives a
        // plain 200 with the full length.
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] chunk = new byte[16 * 1024];
            // Each 16 KB chunk is flushed and then followed by a 50 ms sleep, which is what makes
            // the /slow/ route slow.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // An interrupt stops sending early and restores the interrupt flag; try-with-resources
            // still closes the body.
            Thread.currentThread().interrupt();
        }
    }
}
