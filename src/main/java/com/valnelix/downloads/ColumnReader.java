package com.valnelix.downloads;

import android.database.Cursor;

/**
 * Reads a column of the cursor's row by name; a column the cursor lacks reads as null or 0.
 */
class ColumnReader {

    static String getString(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a missing column, so the default is returned instead of
        // reading index -1.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0L : cursor.getLong(index);
    }
}
