package com.ss.android.db;

import android.database.Cursor;

/** Reads cursor columns by name, falling back to a default when the column is absent or null. */
public final class DBCursorHelper {
    private DBCursorHelper() {
    }

    public static int getInt(Cursor cursor, String column, int defaultValue) {
        if (cursor == null) return defaultValue;
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) return defaultValue;
        return cursor.getInt(index);
    }
}
