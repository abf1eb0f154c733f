/*
 * Fetches an upgrade package over HTTP into a file named after its md5. First it records a
 * Progress with the URL and target path in OkGo's download table. The request runs on OkHttp's
 * threads, and the body is written to a .part file that takes the final name only after the whole
 * stream is read. Progress, finish and error are all posted to the main thread.
 */
package com.jaltetor.upgradecore.e;

import android.os.Handler;
import android.os.Looper;

import com.jaltetor.commonlib.utils.CommonUtil;
import com.jaltetor.commonlib.utils.LogUtils;
import com.jaltetor.upgradecore.c.DownloadListener;
import com.landefen.app.library.http.HostSettings;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the upgrade packages into the app's files (folder "upgrade", which the upgrade
 * FileProvider shares) and reports to the listener on the main thread.
 */
class Downloader {
    private static final String LOG_TAG = "Downloader";
    /**
     * Built on first use and then shared by all downloads; client() guards it.
     */
    private static OkHttpClient client;

    static void downloadFull(String url, String md5, DownloadListener listener) {
        download(url, md5 + ".apk", listener);
    }

    static void downloadDiff(String url, String md5, DownloadListener listener) {
        download(url, md5 + ".patch", listener);
    }

    static File downloadDir() {
        return new File(CommonUtil.getContext().getFilesDir(), "upgrade");
    }

    /**
     * Synchronized so that two downloads starting together cannot build two clients.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(HostSettings.interceptor()).build();
        }
        return client;
    }

    private static void download(String url, String fileName, final DownloadListener listener) {
        final File target = new File(downloadDir(), fileName);
        final Progress progress = new Progress();
        progress.tag = url;
        progress.filePath = target.getAbsolutePath();
        // Stores the record in OkGo's download table, replacing any record with the same tag.
        DownloadManager.getInstance().replace(progress);
        Request request;
        try {
            // A malformed URL makes the builder throw IllegalArgumentException. It is reported to
            // the listener as an error instead of crashing.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            LogUtils.e(LOG_TAG, "bad url " + url);
            deliverError(listener, progress);
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(LOG_TAG, "download failed: " + e);
                deliverError(listener, progress);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including HTTP errors.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        LogUtils.e(LOG_TAG, "download failed: HTTP " + response.code());
                        deliverError(listener, progress);
                        return;
                    }
                    save(body, target, progress, listener);
                    // Posted only after save has returned, so onFinish gets the complete, renamed
                    // file.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(target, progress);
                        }
                    });
                } catch (IOException e) {
                    LogUtils.e(LOG_TAG, "download failed: " + e);
                    deliverError(listener, progress);
                }
            }
        });
    }

    private static void save(ResponseBody body, File target, final Progress progress, final DownloadListener listener) throws IOException {
        File dir = target.getParentFile();
        // The parent is never null here, because target is always built inside downloadDir.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File part = new File(dir, target.getName() + ".part");
        long total = body.contentLength();
        long done = 0;
        // Starts at -1 so that the first whole percent reached is reported.
        int percent = -1;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Reports only when the whole percent changes, so a 100 MB file posts about 100
                // updates rather than one per read. An unknown length (contentLength -1) gives no
                // progress at all.
                if (total > 0 && (int) (done * 100 / total) != percent) {
                    percent = (int) (done * 100 / total);
                    // Every post shares this one Progress object, so a listener may read a
                    // fraction later than the one that triggered it.
                    progress.fraction = done / (float) total;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(progress);
                        }
                    });
                }
            }
        }
        // Set after the loop so that onFinish sees 1 even when the length was unknown.
        progress.fraction = 1f;
        // An older file with the target name is deleted first, because renameTo may not overwrite.
        // A failed delete or rename becomes an IOException, so the caller reports an error.
        if (target.exists() && !target.delete() || !part.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    /**
     * Moves error reports to the main thread, whichever thread failed.
     */
    private static void deliverError(final DownloadListener listener, final Progress progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(progress);
            }
        });
    }
}
