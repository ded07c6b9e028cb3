/*
 * Stand-in for the base library's LogHandler: a persistent send queue for one log type. Each
 * enqueued body is kept in a SQLite table; a worker thread sends due bodies oldest first through
 * send(url, body), trying the channels in order until one accepts. A body no channel accepts is
 * tried again after the retry interval, and dropped after the max retry count or once older than
 * the expire time.
 */
package com.bytedance.frameworks.baselib.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class LogHandler {

    /** What the queue needs to know; the numbers have defaults a subclass may keep. */
    public abstract static class BaseConfig {
        public abstract String getLogType();

        public abstract List<String> getChannels();

        public int getMaxRetryCount() {
            return 4;
        }

        public long getRetryInterval() {
            return 15_000L;
        }

        public long getLogExpireTime() {
            return 7L * 24 * 60 * 60 * 1000;
        }
    }

    private static final String TABLE = "log_queue";

    private final BaseConfig mConfig;
    private final Object mLock = new Object();
    /** Bodies stored so far; the worker waits only when none came since its last look. */
    private long mStored;
    private final Thread mWorker;
    private final DbHelper mDb;

    public LogHandler(Context context, BaseConfig config) {
        mConfig = config;
        mDb = new DbHelper(context.getApplicationContext(), config.getLogType());
        mWorker = new Thread(this::loop, "LogHandler-" + config.getLogType());
        mWorker.setDaemon(true);
        mWorker.start();
    }

    /** Posts body to url; true when the server took it. */
    protected boolean send(String url, byte[] body) {
        return false;
    }

    /** Stores body to be sent; false when it could not be stored. */
    public boolean enqueue(byte[] body) {
        if (body == null || body.length == 0) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("log_type", mConfig.getLogType());
        cv.put("value", body);
        long now = System.currentTimeMillis();
        cv.put("timestamp", now);
        cv.put("retry_count", 0);
        cv.put("next_time", now);
        long id;
        synchronized (mDb) {
            id = mDb.getWritableDatabase().insert(TABLE, null, cv);
        }
        synchronized (mLock) {
            mStored++;
            mLock.notifyAll();
        }
        return id >= 0;
    }

    private void loop() {
        while (true) {
            long seen;
            synchronized (mLock) {
                seen = mStored;
            }
            long wait = sendOneDue();
            if (wait > 0) {
                synchronized (mLock) {
                    try {
                        if (mStored == seen) {
                            mLock.wait(wait);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** Sends the oldest due body; 0 when one was handled, else how long to wait for the next. */
    private long sendOneDue() {
        String type = mConfig.getLogType();
        long now = System.currentTimeMillis();
        long id;
        byte[] body;
        int retries;
        synchronized (mDb) {
            SQLiteDatabase db = mDb.getWritableDatabase();
            db.delete(TABLE, "log_type = ? AND timestamp <= ?",
                    new String[]{type, String.valueOf(now - mConfig.getLogExpireTime())});
            try (Cursor c = db.query(TABLE, new String[]{"_id", "value", "retry_count", "next_time"},
                    "log_type = ?", new String[]{type}, null, null, "next_time ASC, _id ASC", "1")) {
                if (!c.moveToFirst()) {
                    return 60_000L;
                }
                long next = c.getLong(3);
                if (next > now) {
                    return next - now;
                }
                id = c.getLong(0);
                body = c.getBlob(1);
                retries = c.getInt(2);
            }
        }
        boolean sent = false;
        List<String> channels = mConfig.getChannels();
        if (channels != null) {
            for (String url : channels) {
                try {
                    if (send(url, body)) {
                        sent = true;
                        break;
                    }
                } catch (RuntimeException ignored) {
                    // a channel that throws counts as refused
                }
            }
        }
        synchronized (mDb) {
            SQLiteDatabase db = mDb.getWritableDatabase();
            String[] args = {String.valueOf(id)};
            if (sent || retries + 1 > mConfig.getMaxRetryCount()) {
                db.delete(TABLE, "_id = ?", args);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("retry_count", retries + 1);
                cv.put("next_time", System.currentTimeMillis() + mConfig.getRetryInterval());
                db.update(TABLE, cv, "_id = ?", args);
            }
        }
        return 0;
    }

    private static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context, String logType) {
            super(context, "log_handler_" + logType + ".db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_type TEXT, "
                    + "value BLOB, timestamp INTEGER, retry_count INTEGER, next_time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
