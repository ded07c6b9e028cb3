/*
 * Wraps one process-wide SQLite table of monitor log rows, each holding an autoincrement id, a
 * type string and a JSON text value. Writers insert rows. pollAllLog reads the oldest rows in id
 * order, groups their parsed values into JSON arrays by type, and returns the highest id read, so
 * a caller can delete everything up to that id once the batch is sent. Instance methods
 * synchronize on the single instance, which serializes the sender thread with other callers. If
 * opening the database fails, mDb stays null and the methods return -1 or do nothing.
 */
package com.bytedance.frameworks.core.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorDBHelper {
    private static final String TAG = "monitorDBHelper";

    static final String COL_LOG_TYPE = "monitor_log_type";
    static final String COL_VALUE = "monitor_value";
    static final String COL_ID = "_id";

    /**
     * The order matters: pollAllLog reads the cursor by index, 0 as id, 1 as type and 2 as value.
     */
    static final String[] MON_LOG_COLS = {
            COL_ID,
            COL_LOG_TYPE,
            COL_VALUE
    };

    static final String TB_MON_LOG = "monitor_log";

    // database
    private SQLiteDatabase mDb;

    static final String DB_NAME = "ss_app_monitor.db";
    static final int DB_VERSION = 1;

    // synchronized locker
    private static final Object mLock = new Object();
    // global database helper instance
    private static MonitorDBHelper mMonitorDBHelper;

    /**
     * Lazily creates the instance under the lock; only the first caller's context is used to open
     * the database.
     */
    public static MonitorDBHelper getInstance(Context context) {
        synchronized (mLock) {
            if (mMonitorDBHelper == null) {
                mMonitorDBHelper = new MonitorDBHelper(context);
            }
        }
        return mMonitorDBHelper;
    }

    /**
     * Closes the singleton's database, which leaves mDb null, so later inserts return -1 and polls
     * return -1.
     */
    public void closeDB() {
        synchronized (mLock) {
            if (mMonitorDBHelper == null) {
                return;
            }
            mMonitorDBHelper.closeDatabase();
        }
    }

    /**
     * Returns the new row id, or -1 when there is no database or SQLite rejects the insert.
     */
    public synchronized long insertMonitorLog(String logType, String logValue) {
        if (mDb == null) {
            return -1;
        }
        ContentValues log = new ContentValues();
        log.put(COL_LOG_TYPE, logType);
        log.put(COL_VALUE, logValue);

        return mDb.insert(TB_MON_LOG, null, log);
    }

    /**
     * Close errors are logged rather than thrown.
     */
    private synchronized void closeDatabase() {
        try {
            if (mDb != null && mDb.isOpen()) {
                mDb.close();
                mDb = null;
            }
        } catch (Throwable e) {
            Log.e(TAG, "mDb close error:" + e);
        }
    }

    public synchronized String getLog(long id) {
        return null;
    }

    /**
     * Accepts null or already-closed cursors so finally blocks can call it unconditionally.
     */
    protected static void safeCloseCursor(Cursor c) {
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cursor close error:" + e);
        }
    }

    /**
     * Creates the table on the first open at version 1.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        final static String createTableMonLog = "CREATE TABLE " + TB_MON_LOG + " ( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_LOG_TYPE + " VARCHAR, " +
                COL_VALUE + " TEXT )";

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(createTableMonLog);
            } catch (Exception e) {
                Log.e(TAG, "monitorDB create failed:" + e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

        }

    }

    /**
     * Any failure is caught and logged, so construction still succeeds with mDb left null.
     */
    private MonitorDBHelper(Context context) {
        try {
            OpenHelper openHelper = new OpenHelper(context);
            mDb = openHelper.getWritableDatabase();
        } catch (Throwable e) {
            Log.i(TAG, "monitor DB build failed");
        }
    }

    /**
     * With includeBefore true, deleteLog(42, true) removes every row with id 1 through 42; with
     * false, only row 42 is removed.
     */
    public synchronized void deleteLog(long id, boolean includeBefore) {
        if (mDb == null) {
            return;
        }
        String sel;
        String[] selArgs = {"0"};
        selArgs[0] = String.valueOf(id);
        if (includeBefore) {
            sel = COL_ID + "<= ? ";
            mDb.delete(TB_MON_LOG, sel, selArgs);
        } else {
            sel = COL_ID + "= ? ";
            mDb.delete(TB_MON_LOG, sel, selArgs);
        }
    }

    /**
     * The selection is appended verbatim after the table name, so it must be a whole clause such
     * as a where clause. Returns -1 when there is no open database or the query fails.
     */
    synchronized long getEventCount(String selection) {
        if (mDb == null || !mDb.isOpen())
            return -1;
        Cursor cursor = null;
        long count = -1;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("select count(*) from "+TB_MON_LOG);
            if (!TextUtils.isEmpty(selection))
                sql.append(" " + selection);
            cursor = mDb.rawQuery(sql.toString(), null);
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
            return count;
        } catch (Exception e) {
            return count;
        } finally {
            safeCloseCursor(cursor);
        }
    }

    /**
     * Reads up to limit rows, oldest first; a non-positive limit becomes 100.
     */
    public synchronized long pollAllLog(JSONObject jsonObject, int limit) {
        if (mDb == null)
            return -1;
        Cursor cursor = null;
        long maxId = -1;
        try {
            if (limit <= 0) {
                limit = 100;
            }
            String limitStr = String.valueOf(limit);
            cursor = mDb.query(TB_MON_LOG, MON_LOG_COLS, null, null, null, null,
                    COL_ID + " ASC", String.valueOf(limitStr));
            JSONArray logArray = new JSONArray();
            JSONArray countArray = new JSONArray();
            JSONArray timerArray = new JSONArray();
            JSONArray storeArray = new JSONArray();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String type = cursor.getString(1);
                String value = cursor.getString(2);

                // The maximum counts every row read, including rows whose value fails to parse, so
                // deleting by maxId also clears those rows.
                if (maxId<id)
                    maxId = id;
                try {
                    JSONObject log = new JSONObject(value);
                    // Types count, timer and store go to their own arrays; any other type goes to
                    // the data array. A value that is not JSON, or a null type, throws here and
                    // the row is skipped.
                    if (type.equals("count")) {
                        countArray.put(log);
                    } else if (type.equals("timer")) {
                        timerArray.put(log);
                    } else if (type.equals("store")) {
                        storeArray.put(log);
                    } else {
                        // Only entries in the data array carry their row id.
                        log.put("log_id", id);
                        logArray.put(log);
                    }
                } catch (Exception e) {

                }
            }
            // A key is added only for a non-empty array, so an empty jsonObject after the call
            // means no row parsed.
            if (logArray.length() > 0) {
                jsonObject.put("data", logArray);
            }
            if (countArray.length() > 0) {
                jsonObject.put("count", countArray);
            }
            if (timerArray.length() > 0) {
                jsonObject.put("timer", timerArray);
            }
            if (storeArray.length() > 0) {
                jsonObject.put("store", storeArray);
            }
        } catch (Throwable e) {
            Log.e(TAG, "obtain monitor logs failed:" + e.toString());
        } finally {
            safeCloseCursor(cursor);
        }
        // Returns -1 when no row was read or the database is missing.
        return maxId;
    }

    public synchronized JSONObject getOneLog(long id) {
        return null;
    }

}
