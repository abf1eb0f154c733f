/*
 * Stores downloads in one SQLite table and reports each insert and matched update to
 * DownloadEnvironment by the row's uri column. The uri argument of each call does not pick rows;
 * the selection alone does. Update and delete first read the uri and _data of the matching rows,
 * because those rows may no longer match once the write is done. Delete also removes each row's
 * file from disk.
 */
package com.valnelix.downloads;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's downloads provider (content://<package>.downloads/all_downloads): one table of
 * downloads. Every write is handed to the engine (DownloadEnvironment), which runs the rows and
 * tells the client.
 */
public class DownloadProvider extends ContentProvider {
    static final String TABLE = "downloads";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The defaults fix a new row's state: status 190 is Statuses.PENDING, so the
                // engine picks it up. Allowed types -1 has every bit set, so any network passes
                // the NETWORK_* mask test. Each row gets 5 retries unless the insert says
                // otherwise.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " uri TEXT NOT NULL, hash_code INTEGER, status INTEGER NOT NULL DEFAULT 190,"
                        + " allowed_network_types INTEGER NOT NULL DEFAULT -1, hint TEXT,"
                        + " total_bytes INTEGER NOT NULL DEFAULT -1, current_bytes INTEGER NOT NULL DEFAULT 0,"
                        + " bytes_per_sec INTEGER NOT NULL DEFAULT 0, retry_limit INTEGER NOT NULL DEFAULT 5,"
                        + " numfailed INTEGER NOT NULL DEFAULT 0, firstmod INTEGER, lastmod INTEGER,"
                        + " mimetype TEXT, destination INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Reads never notify the engine; only writes do.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/download";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long now = System.currentTimeMillis();
        // Copies the caller's values before adding timestamps, so the caller's object is left
        // unchanged. firstmod orders the scheduling queue oldest first.
        values = new ContentValues(values);
        values.put("firstmod", now);
        values.put("lastmod", now);
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // A failed insert returns null and does not notify the engine.
        if (id < 0) return null;
        DownloadEnvironment.onChanged(getContext(), values.getAsString("uri"));
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The rows are read before the update because a selection such as "uri = ? AND status = ?"
        // stops matching once the status changes.
        List<String[]> rows = rows(selection, selectionArgs);
        values = new ContentValues(values);
        // lastmod is stamped on every update unless the caller sets it. A row waiting to retry
        // becomes due RETRY_DELAY_MS after this time.
        if (!values.containsKey("lastmod")) values.put("lastmod", System.currentTimeMillis());
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        // Each matched row is reported to the engine, which then tells the client's notifiers and
        // looks at the queue again.
        if (count > 0) {
            for (String[] row : rows) DownloadEnvironment.onChanged(getContext(), row[0]);
        }
        return count;
    }

    /**
     * A removed download takes its file, finished or partial, with it.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String[]> rows = rows(selection, selectionArgs);
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Files are deleted after the rows. A row with no _data yet has no file to delete.
        for (String[] row : rows) {
            if (row[1] != null) new File(row[1]).delete();
        }
        return count;
    }

    /** The uri and _data of the rows a selection names. */
    private List<String[]> rows(String selection, String[] selectionArgs) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"uri", "_data"}, selection,
                selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        return rows;
    }

    static Uri contentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".downloads/all_downloads");
    }
}
