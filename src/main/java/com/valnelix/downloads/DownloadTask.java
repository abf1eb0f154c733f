/*
 * Runs one download on a worker thread until it ends. It first reads the row, then picks the file:
 * the stored _data, or else a path from the hint or the app's download folder. It records that
 * path, requests the URI, and streams the body into the file while writing progress. Every write
 * to the row passes through environment.update with RUNNING as the expected status. If that write
 * fails, the row has left RUNNING: the task stops, and onStopped may delete the file. The worker
 * clears itself from environment.running when it ends, which frees a slot for the next queued row.
 */
package com.valnelix.downloads;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs one download row: fetches its URI into its file (going on from the bytes already there when
 * the server takes a Range), writes the progress to the row and ends it as successful, failed, or
 * waiting to retry. It stops as soon as the row leaves the running status (paused, canceled or removed).
 */
class DownloadTask implements Runnable {
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final DownloadEnvironment environment;
    private final String uri;
    /**
     * Both fields are set by stop() on another thread and read by the worker, so they are
     * volatile.
     */
    private volatile boolean stopped;
    private volatile Call call;

    DownloadTask(DownloadEnvironment environment, String uri) {
        this.environment = environment;
        this.uri = uri;
    }

    void stop() {
        stopped = true;
        Call current = call;
        // Canceling the call makes a blocked execute() or read throw an IOException. The catch
        // block then sees stopped and does not count the failure.
        if (current != null) current.cancel();
    }

    @Override
    public void run() {
        try {
            download();
        } finally {
            // This runs however download() ends, including an early return. It frees the slot and
            // lets the scheduler start the next row.
            environment.running.remove(uri);
            environment.schedule();
        }
    }

    private void download() {
        String hint;
        int destination;
        long currentBytes;
        int numFailed;
        int retryLimit;
        String mimeType;
        String dataPath;
        try (Cursor cursor = environment.context.getContentResolver().query(environment.baseUri, new String[]{"hint",
                "destination", "current_bytes", "numfailed", "retry_limit", "mimetype", "_data"}, "uri = ?",
                new String[]{uri}, null)) {
            // A row removed before the task ran is left alone; nothing is written.
            if (cursor == null || !cursor.moveToFirst()) return;
            hint = cursor.getString(0);
            destination = cursor.getInt(1);
            currentBytes = cursor.getLong(2);
            numFailed = cursor.getInt(3);
            retryLimit = cursor.getInt(4);
            mimeType = cursor.getString(5);
            dataPath = cursor.getString(6);
        }

        // A retry reuses the path stored on the first attempt, so partial bytes stay in one file.
        File file = dataPath != null ? new File(dataPath) : target(hint, destination);
        if (file == null) {
            finish(Downloads.Statuses.FILE_ERROR, numFailed);
            return;
        }
        // A row that kept its bytes goes on from the end of its file (which may be ahead of the
        // last progress written).
        long have = file.exists() && currentBytes > 0 ? file.length() : 0;
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        // If the row is no longer RUNNING, for example because it was paused before the request,
        // nothing is fetched.
        if (!environment.update(uri, Downloads.Statuses.RUNNING, values)) return;

        Request.Builder request = new Request.Builder().url(uri);
        // For example, with 1000 bytes on disk the request asks for "bytes=1000-".
        if (have > 0) request.header("Range", "bytes=" + have + "-");
        call = environment.httpClient.newCall(request.build());
        // If stop() ran before call was set, it had no call to cancel, so this check catches that
        // stop.
        if (stopped) return;
        try (Response response = call.execute()) {
            int code = response.code();
            // 5xx answers count as failed attempts that may be retried. A 4xx code is stored as
            // the row's final status itself.
            if (code >= 500) {
                retryOrFail(code, numFailed, retryLimit);
                return;
            } else if (code >= 400) {
                finish(code, numFailed);
                return;
            } else if (code != 200 && !(code == 206 && have > 0)) {
                finish(Downloads.Statuses.UNHANDLED_HTTP_CODE, numFailed);
                return;
            }
            // A 200 means the server sent the whole body. The file is then rewritten from the
            // start, because the append flag below is false when have is 0.
            if (code == 200) have = 0;
            ResponseBody body = response.body();
            long length = body.contentLength();
            // With an unknown length the total stays -1. Otherwise, for example, 1000 bytes held
            // plus a 4000-byte body gives a total of 5000.
            long total = length < 0 ? -1 : have + length;
            values = new ContentValues();
            values.put("total_bytes", total);
            values.put("current_bytes", have);
            if (mimeType == null && body.contentType() != null) {
                values.put("mimetype", body.contentType().type() + "/" + body.contentType().subtype());
            }
            if (!environment.update(uri, Downloads.Statuses.RUNNING, values)) {
                onStopped();
                return;
            }
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file, have > 0)) {
                byte[] buffer = new byte[8192];
                long lastWrite = System.currentTimeMillis();
                long bytesSinceWrite = 0;
                // The loop stops at the end of the stream, where read() returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    have += n;
                    bytesSinceWrite += n;
                    long now = System.currentTimeMillis();
                    // Progress is written at most once every 100 ms, so the provider is not hit on
                    // every 8 KB buffer.
                    if (now - lastWrite >= PROGRESS_INTERVAL_MS) {
                        values = new ContentValues();
                        values.put("current_bytes", have);
                        // For example, 50000 bytes in 125 ms gives 50000 * 1000 / 125 = 400000
                        // bytes per second.
                        values.put("bytes_per_sec", bytesSinceWrite * 1000 / (now - lastWrite));
                        if (!environment.update(uri, Downloads.Statuses.RUNNING, values)) {
                            onStopped();
                            return;
                        }
                        lastWrite = now;
                        bytesSinceWrite = 0;
                    }
                }
            }
            // A body that ends short of the announced total goes to the catch block below and
            // counts as a failed attempt.
            if (total >= 0 && have < total) throw new IOException("closed at " + have + " of " + total);
            values = new ContentValues();
            values.put("status", Downloads.Statuses.SUCCESS);
            values.put("current_bytes", have);
            values.put("total_bytes", have);
            values.put("bytes_per_sec", 0);
            // If the row left RUNNING at this point, the success write simply does not apply.
            environment.update(uri, Downloads.Statuses.RUNNING, values);
        } catch (IOException e) {
            if (stopped) {
                onStopped();
                return;
            }
            Logger.error("Downloader", e);
            values = new ContentValues();
            // Stores the actual file size, so that the next attempt sees currentBytes above 0 and
            // resumes from the end of the file.
            values.put("current_bytes", file.length());
            environment.update(uri, Downloads.Statuses.RUNNING, values);
            retryOrFail(Downloads.Statuses.HTTP_DATA_ERROR, numFailed, retryLimit);
        }
    }

    /**
     * The file of a row: the hint's path (for a fallback hint, only when its folder can be
     * written), else the app's download folder with the URI's last segment.
     */
    private File target(String hint, int destination) {
        // A hint whose folder exists, or can be created, and can be written is used as is.
        // Otherwise only destination 7 falls back to the app folder; any other destination gets
        // null, which ends the row as FILE_ERROR.
        if (!TextUtils.isEmpty(hint)) {
            String path = Uri.parse(hint).getPath();
            File file = path == null ? null : new File(path);
            File folder = file == null ? null : file.getParentFile();
            if (folder != null && (folder.isDirectory() || folder.mkdirs()) && folder.canWrite()) return file;
            if (destination != 7) return null;
        }
        File folder = environment.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) folder = new File(environment.context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI without a last segment gets a name built from its hash code in hex.
        return new File(folder, TextUtils.isEmpty(name) ? "download-" + Integer.toHexString(uri.hashCode()) : name);
    }

    /** A failed attempt waits to run again while the row has retries left. */
    private void retryOrFail(int status, int numFailed, int retryLimit) {
        // For example, with retryLimit 5: numFailed 4 becomes 5, and 5 <= 5 gives
        // WAITING_TO_RETRY. Then 5 becomes 6, so the row ends with the given status.
        numFailed++;
        finish(numFailed <= retryLimit ? Downloads.Statuses.WAITING_TO_RETRY : status, numFailed);
    }

    private void finish(int status, int numFailed) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("numfailed", numFailed);
        values.put("bytes_per_sec", 0);
        // Like every write here, this applies only while the row is still RUNNING, so a pause or
        // cancel that came in between wins.
        environment.update(uri, Downloads.Statuses.RUNNING, values);
    }

    /** The row left the running status: a canceled or removed download loses its file. */
    private void onStopped() {
        try (Cursor cursor = environment.context.getContentResolver().query(environment.baseUri,
                new String[]{"status", "_data"}, "uri = ?", new String[]{uri}, null)) {
            // The file is deleted only if the row is gone or its status reads 490. Any other
            // status, such as a pause, keeps the partial file for the next attempt.
            if (cursor != null && (!cursor.moveToFirst() || cursor.getInt(0) == 490)) {
                String path = cursor.getCount() > 0 ? cursor.getString(1) : null;
                if (path != null) new File(path).delete();
            }
        }
    }
}
