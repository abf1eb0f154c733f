package com.valnelix.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.landefen.app.library.http.HostSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

/**
 * The download engine: started with the client, it runs the provider's rows. Pending rows start
 * (at most the client's max-concurrent at once) when the network they allow is there, failed
 * attempts wait RETRY_DELAY_MS and run again up to the row's retry limit, and every change of a
 * row is posted to the client's notifiers.
 */
public final class DownloadEnvironment {
    /**
     * A row in WAITING_TO_RETRY runs again this long after its lastmod.
     */
    static final long RETRY_DELAY_MS = 1000;

    /**
     * volatile: onChanged, runSchedule and update read it without the lock.
     */
    private static volatile DownloadEnvironment sEnvironment;

    final Context context;
    final Uri baseUri;
    final OkHttpClient httpClient;
    /**
     * Keyed by download URI. A URI in the map already has a task and is never started twice, and
     * the task removes itself when it ends.
     */
    final Map<String, DownloadTask> running = new ConcurrentHashMap<>();
    /**
     * One thread, so passes never overlap and two passes cannot start the same row.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * True while a pass is queued, so a burst of row changes runs one pass.
     */
    private final AtomicBoolean schedulePosted = new AtomicBoolean(false);
    private ConnectivityManager.NetworkCallback networkCallback;

    private DownloadEnvironment(Context context) {
        this.context = context.getApplicationContext();
        this.baseUri = DownloadProvider.contentUri(context);
        // The 30 s read timeout makes a stalled stream fail the attempt, which counts toward the
        // retry limit.
        this.httpClient = new OkHttpClient.Builder().addInterceptor(HostSettings.interceptor())
                .readTimeout(30, TimeUnit.SECONDS).build();
    }

    public static synchronized void init(Context context) {
        // Later calls do nothing until release.
        if (sEnvironment != null) return;
        sEnvironment = new DownloadEnvironment(context);
        sEnvironment.listenToNetwork();
        sEnvironment.schedule();
    }

    /**
     * Stops the engine; rows left running start again at the next init.
     */
    public static synchronized void release() {
        DownloadEnvironment environment = sEnvironment;
        // Cleared first, so onChanged, passes and updates of this instance do nothing while it
        // shuts down.
        sEnvironment = null;
        if (environment == null) return;
        if (environment.networkCallback != null) {
            ConnectivityManager manager = environment.connectivity();
            if (manager != null) manager.unregisterNetworkCallback(environment.networkCallback);
        }
        // Stopped tasks cannot write, because update now returns false, so their rows stay
        // RUNNING. A RUNNING row without a task is started by the next pass.
        for (DownloadTask task : environment.running.values()) task.stop();
        environment.scheduler.shutdownNow();
        environment.workers.shutdownNow();
    }

    /**
     * Called by the provider for each row written: tells the client and looks at the rows again.
     */
    static void onChanged(Context context, String uri) {
        DownloadEnvironment environment = sEnvironment;
        if (environment == null) return;
        DownloadManagerClient.getInstance(context).postNotification(uri);
        environment.schedule();
    }

    private void listenToNetwork() {
        ConnectivityManager manager = connectivity();
        // Before API 24 no default-network callback is registered, so passes run only on row
        // changes and retry timers.
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                schedule();
            }
        };
        manager.registerDefaultNetworkCallback(networkCallback);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void schedule() {
        scheduleIn(0);
    }

    private void scheduleIn(long delayMs) {
        // Delayed requests are not merged: each waits and then asks for an ordinary pass, which is
        // merged.
        if (delayMs > 0) {
            submit(this::schedule, delayMs);
        } else if (schedulePosted.compareAndSet(false, true)) {
            submit(() -> {
                // Cleared before the pass runs, so a change that arrives during the pass queues
                // another one and is not lost.
                schedulePosted.set(false);
                runSchedule();
            }, 0);
        }
    }

    private void submit(Runnable runnable, long delayMs) {
        try {
            // After shutdownNow the scheduler rejects new work with an exception, which is
            // ignored.
            scheduler.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // released
        }
    }

    /**
     * Starts the rows that are due, oldest first, while fewer than the max-concurrent run.
     */
    private void runSchedule() {
        // A pass queued before release, or on an engine replaced by a later init, does nothing.
        if (sEnvironment != this) return;
        int max = DownloadManagerClient.getInstance(context).getMaxConcurrentDownloads();
        long now = System.currentTimeMillis();
        // Columns are read by position below: 0 uri, 1 status, 2 allowed_network_types, 3 lastmod.
        // Ordering by firstmod gives the oldest rows the free slots first.
        try (Cursor cursor = context.getContentResolver().query(baseUri, new String[]{"uri", "status",
                "allowed_network_types", "lastmod"}, "status >= ? AND status <= ?", new String[]{
                String.valueOf(Downloads.Statuses.PENDING), String.valueOf(Downloads.Statuses.QUEUED_FOR_WIFI)},
                "firstmod ASC")) {
            if (cursor == null) return;
            // A running download whose row was paused, canceled or removed stops at once.
            Set<String> stillRunning = new HashSet<>();
            while (cursor.moveToNext()) {
                if (cursor.getInt(1) == Downloads.Statuses.RUNNING) stillRunning.add(cursor.getString(0));
            }
            for (Map.Entry<String, DownloadTask> entry : running.entrySet()) {
                // The task is stopped here, but it stays in the map until its own run ends.
                if (!stillRunning.contains(entry.getKey())) entry.getValue().stop();
            }
            // Rewinds for a second walk over the same rows.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String uri = cursor.getString(0);
                int status = cursor.getInt(1);
                if (running.containsKey(uri) || status == Downloads.Statuses.PAUSED_BY_APP) continue;
                if (status == Downloads.Statuses.WAITING_TO_RETRY) {
                    // For example, lastmod 10 000 gives due 11 000; at now 10 400 the row is
                    // skipped and a pass is asked for in 600 ms.
                    long due = cursor.getLong(3) + RETRY_DELAY_MS;
                    if (due > now) {
                        scheduleIn(due - now);
                        continue;
                    }
                }
                int networkStatus = networkStatus(cursor.getInt(2));
                if (networkStatus != Downloads.Statuses.RUNNING) {
                    // Written only when the status changes. Each write calls onChanged, which
                    // queues a pass, so writing the same status every pass would loop forever.
                    if (networkStatus != status) setStatus(uri, status, networkStatus);
                } else if (running.size() < max && setStatus(uri, status, Downloads.Statuses.RUNNING)) {
                    DownloadTask task = new DownloadTask(this, uri);
                    // Put before execute, so the task's remove in finally cannot run before the
                    // put.
                    running.put(uri, task);
                    workers.execute(task);
                }
            }
        } catch (RuntimeException e) {
            // A failed pass is logged and dropped; the next row change or network event runs
            // another.
            Logger.error("Downloader", e);
        }
    }

    /** RUNNING when the network the row allows is up, else the status it waits in. */
    private int networkStatus(int allowedTypes) {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Without a connected network every row waits for network, whatever types it allows.
        if (info == null || !info.isConnected()) return Downloads.Statuses.WAITING_FOR_NETWORK;
        // Any connected network other than Wi-Fi counts as mobile.
        int type = info.getType() == ConnectivityManager.TYPE_WIFI ? DownloadManagerClient.DownloadRequest.NETWORK_WIFI
                : DownloadManagerClient.DownloadRequest.NETWORK_MOBILE;
        // The column default -1 has every bit set, so such a row runs on any network.
        if ((allowedTypes & type) != 0) return Downloads.Statuses.RUNNING;
        // A Wi-Fi-only row on mobile waits as QUEUED_FOR_WIFI; any other mismatch waits as
        // WAITING_FOR_NETWORK.
        return allowedTypes == DownloadManagerClient.DownloadRequest.NETWORK_WIFI
                ? Downloads.Statuses.QUEUED_FOR_WIFI : Downloads.Statuses.WAITING_FOR_NETWORK;
    }

    /**
     * Writes the row only while it still has the status read before, so that a pause, cancel or
     * removal that came in between wins; false when it did.
     */
    boolean update(String uri, int expectedStatus, ContentValues values) {
        // A released or replaced engine writes nothing, so its stopping tasks cannot overwrite
        // rows.
        if (sEnvironment != this) return false;
        try {
            return context.getContentResolver().update(baseUri, values, "uri = ? AND status = ?",
                    new String[]{uri, String.valueOf(expectedStatus)}) > 0;
        } catch (RuntimeException e) {
            Logger.error("Downloader", e);
            return false;
        }
    }

    private boolean setStatus(String uri, int expectedStatus, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return update(uri, expectedStatus, values);
    }
}
