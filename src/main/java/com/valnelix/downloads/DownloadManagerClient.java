/*
 * Wraps a content provider of download rows behind a process-wide singleton client that queries,
 * enqueues, pauses, resumes, cancels and deletes downloads keyed by their trimmed URI string.
 * Reads go through DownloadCursor, which rewrites the raw status column into FILTER_* bit flags
 * and derives a reason value from it, so read checks compare against those flags while writes
 * store raw Downloads.Statuses values. Callers register a DownloadNotifier under the URI's hash
 * code; postNotification hands a URI to a background HandlerThread, which reads the row and posts
 * a DownloadInfo to the main thread, where the matching notifier gets progress, status and path
 * changes. The notifier map is touched from the caller's thread, the notify thread and the main
 * thread, and every access synchronizes on it.
 */
package com.valnelix.downloads;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadManagerClient {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed client;
     * shutdownForPriority sets it back to null so the next getInstance builds a new client.
     */
    private static volatile DownloadManagerClient instance = null;

    private Uri baseUri;
    private Context context;
    private final ContentResolver resolver;

    /**
     * Notifiers keyed by String.hashCode of the trimmed URI, which equals the hash_code column
     * that DownloadRequest writes; all reads and writes synchronize on this map because three
     * threads use it.
     */
    private final SparseArray<DownloadNotifier> notifiers = new SparseArray<>();

    private HandlerThread notifyThread;
    private Handler mainHandler;
    /**
     * Package-visible handler on the background looper; it takes Integer.MAX_VALUE - 1 for a
     * status sync and Integer.MAX_VALUE with a URI for a progress read, while mainHandler takes
     * Integer.MIN_VALUE with a DownloadInfo and Integer.MIN_VALUE + 1 with toast text.
     */
    Handler notifyHandler;

    /**
     * Guards scheduleStatusSync; this class only ever sets it to true, so each client instance
     * queues the sync at most once.
     */
    private final AtomicBoolean syncScheduled;
    /**
     * Defaults to 5 and can be set once, to a value from 1 to 5, through
     * setMaxConcurrentDownloads; maxConcurrentSet records that the one change has happened.
     */
    private volatile int maxConcurrentDownloads = 5;
    private final AtomicBoolean maxConcurrentSet;

    /**
     * Column list for every query; the last entry is a constant literal aliased as reason, so each
     * result has a reason column whose value DownloadCursor replaces with one derived from status.
     */
    private static final String[] PROJECTION = new String[]{"_data", "uri", "hash_code",
            "status", "allowed_network_types", "hint", "total_bytes",
            "current_bytes", "bytes_per_sec", "retry_limit",
            "numfailed", "firstmod",
            "lastmod", "mimetype",
            "'placeholder' AS reason"};
    private static final Object INSTANCE_LOCK = new Object();

    /**
     * Static, so setDebugEnabled on any instance switches debug toasts and logging for all of
     * them; it gates every Integer.MIN_VALUE + 1 toast message.
     */
    private static final AtomicBoolean DEBUG_ENABLED = new AtomicBoolean(false);

    /**
     * Provider authority, the package name plus .downloads; it stays null when the package name is
     * empty, and then getBaseUri returns null and every query in this class returns null without
     * touching the resolver.
     */
    String authority;

    static boolean isDebugEnabled() {
        return DEBUG_ENABLED.get();
    }

    /**
     * The unsynchronized read is the fast path, and the second check under INSTANCE_LOCK stops two
     * threads from both constructing a client. The context only matters on the first call; later
     * calls return the existing client whatever context they pass.
     */
    public static DownloadManagerClient getInstance(Context context) {
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null)
                    instance = new DownloadManagerClient(context);
            }
        }
        return instance;
    }

    private DownloadManagerClient(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Ctx is null!");

        // Keeps the application context, which lives as long as the process, rather than the
        // context the caller passed in.
        this.context = context.getApplicationContext();
        this.resolver = context.getContentResolver();

        // The content provider authority is derived from the package name.
        final String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName))
            this.authority = packageName + ".downloads";

        // Create the notification thread.
        this.notifyThread = new HandlerThread("Downloader-NotifyThread");
        // The thread must be started before its looper is read; getLooper waits until the started
        // thread has created its looper.
        this.notifyThread.start();
        this.notifyHandler = new Handler(this.notifyThread.getLooper(), new NotifyThreadCallback());
        this.mainHandler = new Handler(context.getMainLooper(), new MainThreadCallback());

        this.syncScheduled = new AtomicBoolean(false);
        this.maxConcurrentSet = new AtomicBoolean(false);

        // Initiate configuration of Downloader
        DownloadEnvironment.init(this.context);
    }

    /**
     * Returns null when there is no base URI, the query is null, or the query yields no cursor
     * (for example an out-of-range status filter); otherwise one DownloadInfo per row in the
     * query's sort order, with status already a FILTER_* flag.
     */
    public List<DownloadInfo> queryDownloads(DownloadQuery downloadQuery) {
        List<DownloadInfo> downloadInfoList = null;
        Uri baseUri = getBaseUri();
        if (baseUri != null && downloadQuery != null) {
            Cursor cursor = downloadQuery.runQuery(resolver, PROJECTION, baseUri);
            if (cursor == null) return null;
            // DownloadCursor makes status and reason read as flags and derived reasons;
            // readAllDownloads closes the cursor itself, so there is no close here.
            downloadInfoList = new DownloadCursor(cursor).readAllDownloads();
        }

        return downloadInfoList;
    }

    /**
     * Copies the row at the cursor's current position into a new DownloadInfo, or returns null for
     * a null cursor; when the cursor is a DownloadCursor, status holds a FILTER_* flag and reason
     * the derived code.
     */
    private static DownloadInfo readDownloadInfo(Cursor cursor) {
        DownloadInfo info = null;
        if (cursor != null) {
            info = new DownloadInfo();
            info.uri = ColumnReader.getString(cursor, "uri");
            info.hint = ColumnReader.getString(cursor, "hint");
            info.dataPath = ColumnReader.getString(cursor, "_data");
            info.status = ColumnReader.getInt(cursor, "status");
            info.reason = ColumnReader.getInt(cursor, "reason");
            info.totalBytes = ColumnReader.getLong(cursor, "total_bytes");
            info.currentBytes = ColumnReader.getLong(cursor, "current_bytes");
            info.bytesPerSec = ColumnReader.getLong(cursor, "bytes_per_sec");
            info.retryLimit = ColumnReader.getInt(cursor, "retry_limit");
            info.numFailed = ColumnReader.getInt(cursor, "numfailed");
            info.firstModified = ColumnReader.getLong(cursor, "firstmod");
            info.lastModified = ColumnReader.getLong(cursor, "lastmod");
            info.mimeType = ColumnReader.getString(cursor, "mimetype");
        }

        return info;
    }

    /**
     * Looks up a download by the hash code of the trimmed URI and returns its _data path parsed as
     * a Uri only when the first matching row reads as FILTER_SUCCESSFUL with a non-null path;
     * every other case logs the reason and returns null. A null or blank URI returns null before
     * any query.
     */
    public Uri getDownloadedUri(String fetchUri) {
        if (fetchUri != null) fetchUri = fetchUri.trim();
        if (TextUtils.isEmpty(fetchUri)) return null;
        Cursor cursor = null;
        try {
            DownloadQuery query = new DownloadQuery();
            // Matches the hash_code column that DownloadRequest.toContentValues fills from the
            // same trimmed string's hashCode.
            query.hashCodeFilter = fetchUri.hashCode();
            cursor = queryCursor(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int fetchStatus = ColumnReader.getInt(cursor, "status");
                    final String dataPath = ColumnReader.getString(cursor, "_data");

                    // status is compared with a FILTER_* flag because queryCursor wraps the result
                    // in DownloadCursor, which reports raw codes as flags.
                    boolean succeeded = FILTER_SUCCESSFUL == fetchStatus;

                    if (succeeded && dataPath != null) {
                        return Uri.parse(dataPath);
                    }

                    if (!succeeded) {
                        Logger.debug("Downloader", "This download is undone!");
                    } else {
                        Logger.debug("Downloader", "File does not exist!");
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Posts a sync to the notify thread, which pauses pending or running rows and deletes canceled
     * ones; repeated calls after the first do nothing.
     */
    public void scheduleStatusSync() {
        if (!syncScheduled.get()) {
            syncScheduled.set(true);
            notifyHandler.obtainMessage(Integer.MAX_VALUE - 1).sendToTarget();
        }
    }

    /**
     * Acts only in the main process; it measures this process's importance and passes the result
     * to shutdownForPriority, which shuts down only for the value 80.
     */
    @Deprecated
    public void shutdownIfNotForeground() {
        if (!AppUtils.isMainProcess(context)) return;

        shutdownForPriority(computeProcessPriority());
    }

    /**
     * Tears the client down only for a priority of 80 or more; computeProcessPriority gives 80 for
     * importance 500 and above and 20 otherwise. Pending messages on both handlers are dropped
     * before the notify thread quits, notifiers are cleared, and the singleton reference is reset
     * so the next getInstance builds a fresh client with a new thread.
     */
    public void shutdownForPriority(int processPriority) {
        if (processPriority < 80) return;

        notifyHandler.removeCallbacksAndMessages(null);
        notifyThread.quit();
        mainHandler.removeCallbacksAndMessages(null);
        synchronized (notifiers) {
            notifiers.clear();
        }

        DownloadEnvironment.release();
        instance = null;
    }

    /**
     * Registers a notifier under the given hash, replacing any earlier one for that key; a null
     * notifier is ignored, so an existing registration stays.
     */
    private void putNotifier(int hashCode, DownloadNotifier notifier) {
        if (notifier != null) {
            synchronized (notifiers) {
                notifiers.put(hashCode, notifier);
            }
        }
    }

    /**
     * Same query path as queryDownloads, but hands back the wrapped cursor for the caller to read
     * and close; null when there is no base URI, no query or no cursor.
     */
    private Cursor queryCursor(DownloadQuery downloadQuery) {
        Uri baseUri = getBaseUri();
        if (baseUri != null && downloadQuery != null) {
            Cursor cursor = downloadQuery.runQuery(resolver, PROJECTION, baseUri);
            if (cursor != null) {
                return new DownloadCursor(cursor);
            }
        }

        return null;
    }

    /**
     * Pauses only rows that read as pending or running, or as paused with reason
     * PAUSED_WAITING_TO_RETRY; any other state, or no row, returns early with a toast in debug
     * mode. The row is then written with the raw PAUSED_BY_APP status and zero speed, and provider
     * errors are logged and swallowed, so the caller gets no result.
     */
    public void pauseDownload(String url, DownloadNotifier notifier) {
        if (TextUtils.isEmpty(url)) return;
        url = url.trim();

        Cursor cursor = queryCursor(new DownloadQuery().filterByUri(url));
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                if (isDebugEnabled()) {
                    mainHandler.obtainMessage(Integer.MIN_VALUE + 1, context.getString(R.string.can_not_action)).sendToTarget();
                }
                return;
            }

            final int status = ColumnReader.getInt(cursor, "status");
            final int reason = ColumnReader.getInt(cursor, "reason");

            // Example: a row in FILTER_PAUSED with reason PAUSED_WAITING_TO_RETRY passes both
            // tests and is re-paused as PAUSED_BY_APP, while FILTER_PAUSED with PAUSED_BY_USER
            // stops at the inner test.
            if (status != FILTER_PENDING && status != FILTER_RUNNING) {
                if (status != FILTER_PAUSED || reason != PAUSED_WAITING_TO_RETRY) {
                    if (isDebugEnabled()) {
                        mainHandler.obtainMessage(Integer.MIN_VALUE + 1, context.getString(R.string.can_not_pause)).sendToTarget();
                        Log.e("Downloader", "Failed Status: " +
                                statusToString(status) + " Relative reason: " + pauseReasonToString(reason));
                    }
                    return;
                }
            }

            // Set status and reset bytes per second.
            ContentValues values = new ContentValues();
            values.put("status", Downloads.Statuses.PAUSED_BY_APP);
            values.put("bytes_per_sec", 0);

            try {
                // The notifier is registered before the update, so it is already in place when
                // progress for this URI is posted after the write.
                if (notifier != null) {
                    synchronized (notifiers) {
                        notifiers.put(url.hashCode(), notifier);
                    }
                }
                resolver.update(getBaseUri(), values, buildUriSelection(), new String[]{url});
            } catch (Throwable e) {
                Logger.error("Downloader", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resumes with the row's stored allowed network types written back unchanged.
     */
    public void resumeDownload(String url, DownloadNotifier notifier) {
        resumeDownloadWithNetworkPolicy(url, false, notifier);
    }

    /**
     * Resumes only rows that read as FILTER_FAILED or FILTER_PAUSED by writing the raw PENDING
     * status. With wifiOnly the allowed types become NETWORK_WIFI; otherwise the value read from
     * the row is written back. Resolver exceptions are logged and swallowed.
     */
    public void resumeDownloadWithNetworkPolicy(String url, boolean wifiOnly, DownloadNotifier notifier) {
        if (TextUtils.isEmpty(url)) return;
        url = url.trim();

        Cursor cursor = queryCursor(new DownloadQuery().filterByUri(url));

        try {
            // Checking getCount first lets an empty result report can_not_action in debug mode.
            if (cursor == null || cursor.getCount() <= 0) {
                if (isDebugEnabled()) {
                    mainHandler.obtainMessage(Integer.MIN_VALUE + 1, context.getString(R.string.can_not_action)).sendToTarget();
                }
                return;
            }

            int networkType = -1;
            if (cursor.moveToFirst()) {
                final int status = ColumnReader.getInt(cursor, "status");
                networkType = ColumnReader.getInt(cursor, "allowed_network_types");
                if (status != FILTER_FAILED && status != FILTER_PAUSED) {
                    if (isDebugEnabled()) {
                        mainHandler.obtainMessage(Integer.MIN_VALUE + 1, context.getString(R.string.can_not_resume)).sendToTarget();
                        Log.i("Downloader", "Status: " + statusToString(status));
                    }
                    return;
                }

            }

            ContentValues values = new ContentValues();
            values.put("status", Downloads.Statuses.PENDING);
            values.put("allowed_network_types", wifiOnly ?
                    DownloadRequest.NETWORK_WIFI : networkType);

            String[] uriArgs = new String[]{url};
            if (notifier != null) {
                synchronized (notifiers) {
                    notifiers.put(url.hashCode(), notifier);
                }
            }
            resolver.update(getBaseUri(), values, buildUriSelection(), uriArgs);
        } catch (Throwable e) {
            Logger.error("Downloader", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cancels with one conditional update and no prior read: matching rows get raw status 490,
     * which DownloadCursor reports as FILTER_CANCELED, and zero speed. The notifier is registered
     * only when at least one row changed; a zero count shows not_support_cancel in debug mode.
     */
    public void cancelDownload(String url, DownloadNotifier notifier) {
        if (TextUtils.isEmpty(url)) return;
        url = url.trim();

        // Set status and reset bytes per second.
        ContentValues values = new ContentValues();
        values.put("status", 490);
        values.put("bytes_per_sec", 0);

        try {
            // The selection becomes "(uri = ? ) AND (status != ? AND status != ? )" with arguments
            // url, 200 and 490, so rows whose raw status is already 200 or 490 are left untouched
            // and give an update count of zero.
            String selection = buildUriSelection() + " AND (status != ? AND status != ? )";
            String[] selectionArgs = new String[]{url, "200", "490"};
            int numUpdates = resolver.update(getBaseUri(), values, selection, selectionArgs);
            if (numUpdates != 0) {
                if (notifier != null) {
                    synchronized (notifiers) {
                        notifiers.put(url.hashCode(), notifier);
                    }
                }
            } else if (isDebugEnabled()) {
                mainHandler.obtainMessage(Integer.MIN_VALUE + 1, context.getString(R.string.not_support_cancel)).sendToTarget();
            }
        } catch (Throwable e) {
            Logger.error("Downloader", e);
        }
    }

    /**
     * Deletes every row for the trimmed URI; the notifier for its hash is dropped only when the
     * provider reports at least one deleted row, so a failed or empty delete leaves it registered.
     */
    public void removeDownload(String url) {
        if (url != null) url = url.trim();
        if (TextUtils.isEmpty(url)) return;

        try {
            final String selection = buildUriSelection();
            final String[] uriArgs = new String[]{url};
            if (resolver.delete(getBaseUri(), selection, uriArgs) > 0) {
                synchronized (notifiers) {
                    notifiers.remove(url.hashCode());
                }
            }
        } catch (Throwable e) {
            Logger.error("Downloader", e);
        }
    }

    /**
     * Inserts a new row or re-queues the existing one for the request's URI. The do/while(false)
     * is a block that break can leave early, and skipInsert records that an existing row was
     * handled so the insert after the block is skipped.
     */
    public void upsertDownload(DownloadRequest downloadRequest, DownloadNotifier notifier) {
        if (downloadRequest == null) return;

        ContentValues values = downloadRequest.toContentValues();
        String uri = values.getAsString("uri");
        final Integer hashCode = values.getAsInteger("hash_code");

        Cursor cursor = queryCursor(new DownloadQuery().filterByUri(uri));

        boolean skipInsert = false;
        try {
            // Enqueue the download if the uri does not exist; otherwise, reset the state of that download.
            do {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final DownloadInfo downloadInfo = readDownloadInfo(cursor);

                        // Pending or running rows are left as they are: nothing is written and the
                        // notifier is not registered.
                        final int status = downloadInfo.status;
                        if (status == FILTER_RUNNING ||
                                status == FILTER_PENDING) {
                            skipInsert = true;
                            break;
                        }

                        // Reset the progress when the local file is missing; a finished download
                        // whose file still exists is only reported to the notifier.
                        boolean fileNotExist = true;
                        // An empty or null _data path counts as a missing file.
                        if (!TextUtils.isEmpty(downloadInfo.dataPath)) {
                            File file = new File(downloadInfo.dataPath);
                            fileNotExist = !file.exists();
                        }

                        // Missing file: current_bytes is reset to 0 and the row re-queued. File
                        // present and FILTER_SUCCESSFUL: only the stored DownloadInfo is posted to
                        // the main thread with the hash in arg1, so the notifier sees the finished
                        // state. File present in any other state: re-queued with its byte count
                        // kept.
                        if (fileNotExist) {
                            values.put("current_bytes", 0);
                        } else if (downloadInfo.status == FILTER_SUCCESSFUL) {
                            putNotifier(hashCode, notifier);
                            Message message = mainHandler.obtainMessage(Integer.MIN_VALUE, downloadInfo);
                            message.arg1 = hashCode;
                            message.sendToTarget();

                            skipInsert = true;
                            break;
                        }

                        // Writes raw PENDING together with all request values over the existing
                        // row, so hint, network types and retry limit from the new request replace
                        // the stored ones.
                        values.put("status", Downloads.Statuses.PENDING);
                        putNotifier(hashCode, notifier);

                        String[] uriArgs = new String[]{uri};
                        resolver.update(getBaseUri(), values, buildUriSelection(), uriArgs);
                        skipInsert = true;

                        break;
                    }

                    // No row could be read; remove any stale entry for that URI.
                    removeDownload(uri);
                }
            } while (false);

            // Reached when there was no cursor or no row; the notifier is registered before the
            // insert.
            if (!skipInsert) {
                putNotifier(hashCode, notifier);
                resolver.insert(getBaseUri(), values);
            }
        } catch (Throwable e) {
            Logger.error("Downloader", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Accepts only the first call with a value from 1 to 5. Example: 3 then 2 leaves 3; 0 as the
     * first call is ignored, leaves 5, and a later valid call still takes effect.
     */
    public void setMaxConcurrentDownloads(int concurrent) {
        if (!maxConcurrentSet.get() && concurrent > 0 && concurrent <= 5) {
            this.maxConcurrentDownloads = concurrent;
            maxConcurrentSet.set(true);
        }
    }

    public int getMaxConcurrentDownloads() {
        return maxConcurrentDownloads;
    }

    /**
     * Inserts only when no row exists for the request's URI; an existing row in any state leaves
     * the provider untouched and shows can_not_start in debug mode. Resolver errors are logged and
     * swallowed.
     */
    public void enqueueRequest(DownloadRequest downloadRequest, DownloadNotifier notifier) {
        if (downloadRequest == null) return;

        ContentValues values = downloadRequest.toContentValues();
        String uri = values.getAsString("uri");
        if (TextUtils.isEmpty(uri)) return;

        Cursor cursor = queryCursor(new DownloadQuery().filterByUri(uri));
        try {
            // A null cursor counts as no match, so the insert is still attempted.
            if (cursor != null && cursor.getCount() > 0) {
                if (isDebugEnabled()) {
                    mainHandler.obtainMessage(Integer.MIN_VALUE + 1, context.getString(R.string.can_not_start)).sendToTarget();
                }

                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            if (notifier != null) {
                synchronized (notifiers) {
                    // hash_code is the trimmed URI's String.hashCode, the same key the main-thread
                    // callback receives in arg1.
                    Integer hashCode = values.getAsInteger("hash_code");
                    notifiers.put(hashCode, notifier);
                }
            }

            resolver.insert(getBaseUri(), values);
        } catch (Throwable e) {
            Logger.error("Downloader", e);
        }
    }

    /**
     * Removes the notifier for each trimmed URI; null or blank entries are skipped, and provider
     * rows are not changed.
     */
    public void unregisterNotifiers(String... uris) {
        if (uris == null || uris.length == 0) return;

        synchronized (notifiers) {
            for (String uri : uris) {
                if (uri == null) continue;

                uri = uri.trim();
                if (TextUtils.isEmpty(uri)) continue;

                notifiers.remove(uri.hashCode());
            }
        }
    }

    /**
     * Returns 80 when this process's importance is 500 or more and 20 otherwise, including when
     * the lookup throws or finds no entry. Before Jelly Bean it searches the running processes for
     * this process name; later versions fill the info for the calling process through
     * getMyMemoryState.
     */
    private int computeProcessPriority() {
        try {
            ActivityManager.RunningAppProcessInfo appProcessInfo = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                        AppUtils.getRunningAppProcesses(context);
                String processName = AppUtils.getProcessName(context);
                for (ActivityManager.RunningAppProcessInfo processInfo :
                        runningAppProcesses) {
                    if (TextUtils.equals(processName, processInfo.processName)) {
                        appProcessInfo = processInfo;
                        break;
                    }
                }
            } else {
                appProcessInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(appProcessInfo);
            }

            // An empty process (importance 500 and above) reports 80, which allows a shutdown.
            if (appProcessInfo != null && appProcessInfo.importance >= 500) {
                return 80;
            }
        } catch (Throwable throwable) {
            /* No operations. */
        }

        return 20;
    }

    /**
     * Queues a row read for the URI on the notify thread; obtainMessage leaves arg2 at 0, so this
     * path never resets a ProgressNotifier.
     */
    final void postNotification(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            notifyHandler.obtainMessage(Integer.MAX_VALUE, uri).sendToTarget();
        }
    }

    /**
     * Runs on the notify thread, so provider reads and writes happen off the main thread, and
     * forwards results to mainHandler.
     */
    private final class NotifyThreadCallback implements Handler.Callback {
        /**
         * Handle a message sent to the Handler
         *
         * @param message The incoming message to handle
         * @return true if the message was processed, false if it should be passed back to the system
         */
        @Override
        public final boolean handleMessage(Message message) {
            // Applied on each message; with no thread id, setThreadPriority changes the calling
            // thread, here the notify thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            switch (message.what) {
                case Integer.MAX_VALUE - 1:
                    // Pause pending or running downloads and delete canceled ones.
                    if (AppUtils.isMainProcess(context)) {
                        // The flags are 1 | 2 | 32 = 35, which runQuery turns into equality tests
                        // on raw PENDING, RUNNING and 490.
                        Cursor cursor = queryCursor(
                                new DownloadQuery().filterByStatus(
                                        DownloadManagerClient.FILTER_PENDING | DownloadManagerClient.FILTER_RUNNING
                                                | DownloadManagerClient.FILTER_CANCELED));
                        if (cursor != null) {
                            Uri baseUri = getBaseUri();
                            try {
                                while (cursor.moveToNext()) {
                                    // status reads as a FILTER_* flag through DownloadCursor,
                                    // which is why the switch below uses flags.
                                    final int status = ColumnReader.getInt(cursor, "status");
                                    final String uri = ColumnReader.getString(cursor, "uri");
                                    if (!TextUtils.isEmpty(uri)) {
                                        switch (status) {
                                            case FILTER_PENDING:
                                            case FILTER_RUNNING:
                                                try {
                                                    // Pending and running rows become raw PAUSED_BY_APP
                                                    // with zero speed and the current time as lastmod; a
                                                    // failure on one row is logged and the loop goes on
                                                    // to the next.
                                                    ContentValues values = new ContentValues();
                                                    values.put("status", Downloads.Statuses.PAUSED_BY_APP);
                                                    values.put("bytes_per_sec", 0);
                                                    values.put("lastmod",
                                                            System.currentTimeMillis());
                                                    resolver.update(baseUri, values, buildUriSelection(),
                                                            new String[]{uri});
                                                } catch (Throwable e) {
                                                    Logger.error("Downloader", e);
                                                }
                                                break;

                                            case FILTER_CANCELED:
                                                try {
                                                    // Canceled rows are deleted; the delete matches by
                                                    // URI text, so every row with that URI goes.
                                                    resolver.delete(baseUri, buildUriSelection(),
                                                            new String[]{uri});
                                                } catch (Throwable e) {
                                                    Logger.error("Downloader", e);
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }

                                Logger.debug("Downloader", "Sync status done");
                            } finally {
                                cursor.close();
                            }
                        }
                    }

                    return true;
                case Integer.MAX_VALUE:
                    // When obj is not a String the case falls through to default, which also
                    // returns true, so the message is dropped.
                    if (message.obj instanceof String) {
                        final String uri = (String) message.obj;
                        Cursor cursor = queryCursor(new DownloadQuery().filterByUri(uri));
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // The row's hash_code becomes arg1, the key the main callback uses
                                // to find the notifier; arg2 is passed through, and
                                // Integer.MAX_VALUE there makes a ProgressNotifier reset first.
                                int hashCode = ColumnReader.getInt(cursor, "hash_code");

                                DownloadInfo downloadInfo = readDownloadInfo(cursor);

                                Logger.debug("Downloader", downloadInfo.toString());

                                Message msg = mainHandler.obtainMessage(Integer.MIN_VALUE, downloadInfo);
                                msg.arg1 = hashCode;
                                msg.arg2 = message.arg2;
                                msg.sendToTarget();
                            }

                            cursor.close();
                        }

                        return true;
                    }
                default:
                    return true;
            }
        }
    }

    /**
     * Runs on the main looper; delivers DownloadInfo updates to registered notifiers and shows
     * debug toasts.
     */
    private final class MainThreadCallback implements Handler.Callback {
        /**
         * Handle a message sent to the Handler
         *
         * @param message The incoming message to handle
         * @return true if the message was processed, false if it should be passed back to the system
         */
        @Override
        public final boolean handleMessage(Message message) {
            if (message.what == Integer.MIN_VALUE && message.obj instanceof DownloadInfo) {
                DownloadInfo downloadInfo = (DownloadInfo) message.obj;

                synchronized (notifiers) {
                    // arg1 carries the URI hash; notifier callbacks run while the map lock is
                    // held, so a notifier must not wait on another thread that needs this map.
                    DownloadNotifier notifier = notifiers.get(message.arg1);
                    if (notifier != null) {
                        if (notifier instanceof ProgressNotifier) {
                            ProgressNotifier adapter = (ProgressNotifier) notifier;

                            // Integer.MAX_VALUE in arg2 clears the adapter before it takes this
                            // update.
                            if (message.arg2 == Integer.MAX_VALUE) adapter.reset();

                            adapter.update(downloadInfo);
                        }

                        // Order of calls: progress first, then status with reason, then a path
                        // change for successful downloads.
                        notifier.notifyProgress(downloadInfo.currentBytes,
                                downloadInfo.totalBytes, downloadInfo.bytesPerSec);
                        notifier.notifyStatus(downloadInfo.status, downloadInfo.reason);

                        /**
                         * Download has succeeded; report the file path if it differs from the hint.
                         */
                        if (downloadInfo != null) {
                            if (notifier != null) {
                                final int status = downloadInfo.status;
                                if (status == FILTER_SUCCESSFUL) {
                                    if (!TextUtils.isEmpty(downloadInfo.hint)) {
                                        if (!TextUtils.equals(downloadInfo.dataPath, Uri.parse(downloadInfo.hint).getPath())) {
                                            notifier.notifyPathChange(downloadInfo.dataPath);
                                        }
                                    } else {
                                        notifier.notifyPathChange(downloadInfo.dataPath);
                                    }
                                }
                            }
                        }
                    } else {
                        // Updates for a hash with no registered notifier are logged and dropped.
                        Logger.debug("Downloader", "Recycle Notifier: " + message.arg1);
                        notifiers.delete(message.arg1);
                    }
                }
            } else {
                // Debug is checked again when the message is handled, so switching it off
                // suppresses toasts already queued.
                if (isDebugEnabled() && message.what == Integer.MIN_VALUE + 1 &&
                        message.obj instanceof String) {
                    Toast.makeText(context, (String) message.obj, Toast.LENGTH_SHORT).show();
                }
            }

            return true;
        }
    }

    final Uri getBaseUri() {
        if (baseUri == null && !TextUtils.isEmpty(authority)) {
            baseUri = new Uri.Builder().scheme("content").authority(authority).
                    path("all_downloads").build();
        }
        return baseUri;
    }

    /**
     * Describes one download to enqueue; toContentValues turns it into the row values that
     * upsertDownload and enqueueRequest insert or write.
     */
    public static class DownloadRequest {
        /**
         * Bit flags for the allowed_network_types column.
         */
        public static final int NETWORK_MOBILE = 1 << 0;
        public static final int NETWORK_WIFI = 1 << 1;

        private Uri downloadUri;
        private Uri primaryHintUri;
        private Uri secondaryHintUri;
        private String mimeType;
        /**
         * All bits set, so every network type is allowed until setAllowedNetworkTypes picks one.
         */
        private int allowedNetworkTypes = ~0;
        private int retryLimit = 5;

        public DownloadRequest(String downloadUri) {
            this(Uri.parse(downloadUri));
        }

        /**
         * Trims the URI text and rejects anything but http or https, so every request holds a
         * non-null URI with one of those schemes; a null argument throws NullPointerException.
         */
        public DownloadRequest(Uri downloadUri) {
            Objects.requireNonNull(downloadUri);
            downloadUri = Uri.parse(downloadUri.toString().trim());
            final String scheme = downloadUri.getScheme();
            if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
                throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + downloadUri);
            }
            this.downloadUri = downloadUri;
        }

        final ContentValues toContentValues() {
            final ContentValues values = new ContentValues();
            assert this.downloadUri != null;

            String uriString = this.downloadUri.toString().trim();
            values.put("uri", uriString);
            // hash_code is the String.hashCode of the trimmed URI, the key used for notifiers
            // throughout the client.
            values.put("hash_code", uriString.hashCode());

            String trimmed = null;
            // A primary hint writes destination 4 and a fallback hint destination 7, each with the
            // trimmed hint text.
            if (this.primaryHintUri != null) {
                trimmed = this.primaryHintUri.toString().trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    values.put("destination", 4);
                    values.put("hint", trimmed);
                }
            }
            // The fallback is used only when no primary hint object was set; a primary hint that
            // trims to empty still leaves trimmed non-null, so the fallback is skipped and no hint
            // is written.
            if (trimmed == null && this.secondaryHintUri != null) {
                trimmed = this.secondaryHintUri.toString().trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    values.put("destination", 7);
                    values.put("hint", trimmed);
                }
            }
            // trimmed is reused here after the hint choice has been made, so it no longer affects
            // the hint.
            if (this.mimeType != null) {
                trimmed = this.mimeType.trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    values.put("mimetype", trimmed);
                }
            }
            values.put("allowed_network_types", this.allowedNetworkTypes);
            values.put("retry_limit", this.retryLimit);

            return values;
        }

        /**
         * Only exactly NETWORK_MOBILE or NETWORK_WIFI is accepted; a combined value such as 3, or
         * any other value, is ignored and the previous setting stays.
         */
        public DownloadRequest setAllowedNetworkTypes(int flags) {
            if (flags == DownloadRequest.NETWORK_MOBILE || flags == DownloadRequest.NETWORK_WIFI) {
                this.allowedNetworkTypes = flags;
            }

            return this;
        }

        public DownloadRequest setHintUri(Uri uri) {
            this.primaryHintUri = uri;
            return this;
        }

        public DownloadRequest setFallbackHintUri(Uri uri) {
            this.secondaryHintUri = uri;
            return this;
        }

        /**
         * Negative limits are ignored; 0 is accepted.
         */
        public DownloadRequest setRetryLimit(int limit) {
            if (limit >= 0) this.retryLimit = limit;
            return this;
        }

        public DownloadRequest setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }
    }

    /**
     * Sets the static flag shared by all instances and switches Logger output to match.
     */
    public void setDebugEnabled(boolean debugEnabled) {
        DEBUG_ENABLED.set(debugEnabled);

        Logger.setEnabled(debugEnabled);
    }

    /**
     * The loop runs once, so the result is always "(uri = ? )", a selection that takes the URI as
     * its only argument.
     */
    private static String buildUriSelection() {
        final StringBuilder uriSelection = new StringBuilder();
        uriSelection.append("(");
        for (int index = 0; index <= 0; index++) {
            uriSelection.append("uri").append(" = ? ");
        }
        uriSelection.append(")");
        return uriSelection.toString();
    }

    /**
     * Builds the selection and sort order for a provider query; the filters that are set are
     * combined with AND.
     */
    public static class DownloadQuery {
        private Integer statusFilter = null;
        private String uriFilter = null;
        Integer hashCodeFilter = null;

        /**
         * Results sort by lastmod; with sortDirection 2 the order is DESC, newest first.
         */
        private String orderColumn = "lastmod";
        // 1 sorts ascending, anything else descending.
        private int sortDirection = 2;

        /**
         * Example: statusCondition("=", 490) gives status='490'; the value is written into the
         * text, not passed as an argument.
         */
        private static String statusCondition(String operator, int value) {
            return "status" + operator + "'" + value + "'";
        }

        /**
         * Places the separator only between items, so one item comes back unchanged.
         */
        private static String joinWithSeparator(String separator, Iterable<String> inputs) {
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (String str : inputs) {
                if (!isFirst) builder.append(separator);
                builder.append(str);
                isFirst = false;
            }

            return builder.toString();
        }

        /**
         * Run this query using the given Client.
         */
        final Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
            // The hash filter is written in as a quoted literal, the URI goes through a ?
            // argument, and the status flags become an OR group. Example: filterByUri(u) alone
            // gives the selection uri=? with u trimmed as its argument.
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            if (hashCodeFilter != null) {
                selectionParts.add("hash_code" + "=" + "'" + hashCodeFilter + "'");
            }

            if (!TextUtils.isEmpty(uriFilter)) {
                selectionParts.add("uri" + "=?");
                selectionArgs = new String[]{uriFilter.trim()};
            }

            if (statusFilter != null) {
                // Accepted flags are 1 to 63, the six FILTER_* bits; 0, negative or larger values
                // make the query return null without running. Example: FILTER_PAUSED |
                // FILTER_FAILED = 20 yields four paused equalities plus (status>='400' AND
                // status<'600'), joined by OR.
                if (!(0 < statusFilter && statusFilter < 64)) return null;

                List<String> parts = new ArrayList<String>();
                if ((statusFilter & FILTER_PENDING) != 0) {
                    parts.add(statusCondition("=", Downloads.Statuses.PENDING));
                }
                if ((statusFilter & FILTER_RUNNING) != 0) {
                    parts.add(statusCondition("=", Downloads.Statuses.RUNNING));
                }
                if ((statusFilter & FILTER_PAUSED) != 0) {
                    parts.add(statusCondition("=", Downloads.Statuses.PAUSED_BY_APP));
                    parts.add(statusCondition("=", Downloads.Statuses.WAITING_TO_RETRY));
                    parts.add(statusCondition("=", Downloads.Statuses.WAITING_FOR_NETWORK));
                    parts.add(statusCondition("=", Downloads.Statuses.QUEUED_FOR_WIFI));
                }
                if ((statusFilter & FILTER_SUCCESSFUL) != 0) {
                    parts.add(statusCondition("=", Downloads.Statuses.SUCCESS));
                }
                if ((statusFilter & FILTER_CANCELED) != 0) {
                    parts.add(statusCondition("=", 490));
                }
                if ((statusFilter & FILTER_FAILED) != 0) {
                    parts.add("(" + statusCondition(">=", 400)
                            + " AND " + statusCondition("<", 600) + ")");
                }
                selectionParts.add(joinWithSeparator(" OR ", parts));
            }

            String selection = joinWithSeparator(" AND ", selectionParts);
            String orderDirection = (sortDirection == 1 ? "ASC" : "DESC");
            String orderBy = orderColumn + " " + orderDirection;

            // Provider exceptions are logged and turned into a null cursor, which every caller in
            // this class treats as no result.
            try {
                return resolver.query(baseUri, projection, selection, selectionArgs, orderBy);
            } catch (Throwable throwable) {
                Logger.error("Downloader", throwable);

                return null;
            }
        }

        /**
         * Include only the downloads with the given status.
         */
        public DownloadQuery filterByStatus(int flags) {
            // Takes FILTER_* bits ORed together; the range is checked only when the query runs.
            this.statusFilter = flags;
            return this;
        }

        public DownloadQuery filterByUri(String uri) {
            this.uriFilter = uri;
            return this;
        }
    }

    /**
     * Names the pause and error reasons that DownloadCursor derives; any other value, such as a
     * raw status passed through as a reason, prints as its number.
     */
    public static String pauseReasonToString(final int reason) {
        switch (reason) {
            case PAUSED_WAITING_TO_RETRY:
                return "PAUSED_WAITING_TO_RETRY";
            case PAUSED_WAITING_FOR_NETWORK:
                return "PAUSED_WAITING_FOR_NETWORK";
            case PAUSED_QUEUED_FOR_WIFI:
                return "PAUSED_QUEUED_FOR_WIFI";
            case PAUSED_BY_USER:
                return "PAUSED_BY_USER";
            case PAUSED_UNKNOWN:
                return "PAUSED_UNKNOWN";
            case ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case ERROR_FILE_ERROR:
                return "ERROR_FILE_ERROR";
            case ERROR_UNHANDLED_HTTP_CODE:
                return "ERROR_UNHANDLED_HTTP_CODE";
            case ERROR_HTTP_DATA_ERROR:
                return "ERROR_HTTP_DATA_ERROR";
            case ERROR_TOO_MANY_REDIRECTS:
                return "ERROR_TOO_MANY_REDIRECTS";
            case ERROR_INSUFFICIENT_SPACE:
                return "ERROR_INSUFFICIENT_SPACE";
            case ERROR_DEVICE_NOT_FOUND:
                return "ERROR_DEVICE_NOT_FOUND";
            case ERROR_CANNOT_RESUME:
                return "ERROR_CANNOT_RESUME";

            default:
                return Integer.toString(reason);
        }
    }

    /**
     * Takes a FILTER_* flag as read through DownloadCursor, not a raw provider status; other
     * values print as numbers.
     */
    public static String statusToString(final int status) {
        switch (status) {
            case FILTER_PENDING:
                return "STATUS_PENDING";
            case FILTER_RUNNING:
                return "STATUS_RUNNING";
            case FILTER_PAUSED:
                return "STATUS_PAUSED";
            case FILTER_SUCCESSFUL:
                return "STATUS_SUCCESSFUL";
            case FILTER_FAILED:
                return "STATUS_FAILED";
            case FILTER_CANCELED:
                return "STATUS_CANCELED";

            default:
                return Integer.toString(status);
        }
    }

    /**
     * Cursor wrapper that translates the provider's raw codes on read: status reads as a FILTER_*
     * flag and the reason column is computed from status.
     */
    private static final class DownloadCursor extends CursorWrapper {
        DownloadCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Reads from the current position onward with moveToNext, so a fresh cursor yields every
         * row; the cursor is closed afterwards even if a read throws.
         */
        private List<DownloadInfo> readAllDownloads() {
            List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
            try {
                while (super.moveToNext()) {
                    DownloadInfo downloadInfo = readDownloadInfo(this);
                    downloads.add(downloadInfo);
                }
            } finally {
                if (!super.isClosed()) {
                    super.close();
                }
            }

            return downloads;
        }

        // Maps a provider status code to one of the FILTER_* flags.
        private static int toFilterFlag(final int status) {
            // Any raw status not listed maps to FILTER_FAILED; the assert checks that only when
            // assertions are enabled.
            switch (status) {
                case Downloads.Statuses.PENDING:
                    return DownloadManagerClient.FILTER_PENDING;
                case Downloads.Statuses.RUNNING:
                    return DownloadManagerClient.FILTER_RUNNING;
                case Downloads.Statuses.PAUSED_BY_APP:
                case Downloads.Statuses.WAITING_TO_RETRY:
                case Downloads.Statuses.WAITING_FOR_NETWORK:
                case Downloads.Statuses.QUEUED_FOR_WIFI:
                    return DownloadManagerClient.FILTER_PAUSED;
                case Downloads.Statuses.SUCCESS:
                    return DownloadManagerClient.FILTER_SUCCESSFUL;
                case 490:
                    return DownloadManagerClient.FILTER_CANCELED;
                default:
                    assert Downloads.Statuses.isError(status);
                    return DownloadManagerClient.FILTER_FAILED;
            }
        }

        @Override
        public final int getInt(int columnIndex) {
            // Routes through getLong so int reads of status and reason get the same translation,
            // narrowed to int.
            return (int) getLong(columnIndex);
        }

        @Override
        public final long getLong(int columnIndex) {
            // Example: raw QUEUED_FOR_WIFI reads as FILTER_PAUSED with reason
            // PAUSED_QUEUED_FOR_WIFI (3); a failed raw status in 400..487 or 500..599 is returned
            // as its own reason, while raw 489 falls outside both ranges and becomes
            // ERROR_CANNOT_RESUME.
            if (getColumnName(columnIndex).equals("reason")) {
                // super.getInt reads the raw status and bypasses this class's own translation.
                final int status = super.getInt(getColumnIndex("status"));
                switch (toFilterFlag(status)) {
                    case DownloadManagerClient.FILTER_PAUSED:
                        switch (status) {
                            case Downloads.Statuses.QUEUED_FOR_WIFI:
                                return DownloadManagerClient.PAUSED_QUEUED_FOR_WIFI;
                            case Downloads.Statuses.WAITING_FOR_NETWORK:
                                return DownloadManagerClient.PAUSED_WAITING_FOR_NETWORK;
                            case Downloads.Statuses.WAITING_TO_RETRY:
                                return DownloadManagerClient.PAUSED_WAITING_TO_RETRY;
                            case Downloads.Statuses.PAUSED_BY_APP:
                                return DownloadManagerClient.PAUSED_BY_USER;
                            default:
                                return DownloadManagerClient.PAUSED_UNKNOWN;
                        }
                    case DownloadManagerClient.FILTER_FAILED:
                        if ((400 <= status && status < 488) || (500 <= status && status < 600)) {
                            return status;
                        } else {
                            switch (status) {
                                case Downloads.Statuses.FILE_ERROR:
                                    return DownloadManagerClient.ERROR_FILE_ERROR;
                                case Downloads.Statuses.UNHANDLED_HTTP_CODE:
                                case 494:
                                    return DownloadManagerClient.ERROR_UNHANDLED_HTTP_CODE;
                                case Downloads.Statuses.HTTP_DATA_ERROR:
                                    return DownloadManagerClient.ERROR_HTTP_DATA_ERROR;
                                case 497:
                                    return DownloadManagerClient.ERROR_TOO_MANY_REDIRECTS;
                                case 198:
                                    return DownloadManagerClient.ERROR_INSUFFICIENT_SPACE;
                                case 199:
                                    return DownloadManagerClient.ERROR_DEVICE_NOT_FOUND;
                                case 489:
                                    return DownloadManagerClient.ERROR_CANNOT_RESUME;
                                default:
                                    return DownloadManagerClient.ERROR_UNKNOWN;
                            }
                        }
                    // Pending, running, successful and canceled rows read a reason of 0.
                    default:
                        return 0;
                }
            } else if (getColumnName(columnIndex).equals("status")) {
                final int status = super.getInt(getColumnIndex("status"));
                return toFilterFlag(status);
            } else {
                // Every other column passes through unchanged.
                return super.getLong(columnIndex);
            }
        }
    }

    /**
     * FILTER_* values are distinct bits so they can be ORed for DownloadQuery.filterByStatus; they
     * are also the values status reads as through DownloadCursor.
     */
    public static final int FILTER_PENDING = 1 << 0;
    public static final int FILTER_RUNNING = 1 << 1;
    public static final int FILTER_PAUSED = 1 << 2;
    public static final int FILTER_SUCCESSFUL = 1 << 3;
    public static final int FILTER_FAILED = 1 << 4;
    public static final int FILTER_CANCELED = 1 << 5;
    /**
     * Reason codes for failed downloads, kept at 1000 and above so they stay apart from raw
     * statuses reported as themselves.
     */
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;
    public static final int ERROR_TOO_MANY_REDIRECTS = 1005;
    public static final int ERROR_INSUFFICIENT_SPACE = 1006;
    public static final int ERROR_DEVICE_NOT_FOUND = 1007;
    public static final int ERROR_CANNOT_RESUME = 1008;
    /**
     * Reason codes for paused downloads, derived by DownloadCursor from the raw paused status.
     */
    public static final int PAUSED_WAITING_TO_RETRY = 1;
    public static final int PAUSED_WAITING_FOR_NETWORK = 2;
    public static final int PAUSED_QUEUED_FOR_WIFI = 3;
    public static final int PAUSED_BY_USER = 4;
    public static final int PAUSED_UNKNOWN = 5;
}
