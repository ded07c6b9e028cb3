/*
 * Stores screen records and their events in a local SQLite database reached through a process-wide
 * singleton. insertEvent first makes sure a screen row exists for the event's screen id and
 * session id, then appends the event row. Readers walk screens in _id order with getScreenByMinId
 * and batch their events with getEvents. They then remove exactly that batch with deleteEvents
 * using the returned max id. Every operation is synchronized on the instance and returns -1, false
 * or null when the database is not open or input is missing, instead of throwing.
 */
package com.bytedance.frameworks.core.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class EventDBHelper {
	static final String DB_NAME = "core_event.db";
	static final int DB_VERSION = 1;

	static final String TABLE_SCREEN = "screen";

	static final String COL_ID = "_id";
	static final String COL_SCREEN_ID = "screen_id";
	static final String COL_SESSION_ID = "session_id";
	static final String COL_VALUE = "value";
	static final String[] QUEUE_SCREEN_COLS = { COL_ID, COL_SCREEN_ID, COL_SESSION_ID, COL_VALUE };
	/**
	 * Screen rows keep the whole ScreenRecord as JSON in value; screen_id and session_id are
	 * copied into columns so rows can be matched without parsing the JSON.
	 */
	static final String createTableScreen =
		"CREATE TABLE " + TABLE_SCREEN + " ( " +
			COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COL_SCREEN_ID + " TEXT, " +
			COL_SESSION_ID + " INTEGER, " +
			COL_VALUE + " TEXT )";

	static final String TABLE_EVENT = "event";

	static final String COL_TYPE = "type";
	static final String COL_TIMESTAMP = "timestamp";
	/**
	 * Event rows keep the event JSON plus its type and timestamp; cleanExpireEvent filters on
	 * timestamp.
	 */
	static final String createTableEvent =
		"CREATE TABLE " + TABLE_EVENT + " ( " +
			COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COL_SCREEN_ID + " TEXT, " +
			COL_SESSION_ID + " INTEGER, " +
			COL_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
			COL_TIMESTAMP + " INTEGER, " +
			COL_VALUE + " TEXT )";
	private static volatile EventDBHelper sInstance;

	/**
	 * Double-checked locking on the volatile field; the first caller's context is used, and later
	 * contexts are ignored.
	 */
	static EventDBHelper getInstance(Context context) {
		if (sInstance == null) {
			synchronized (EventDBHelper.class) {
				if (sInstance == null) {
					sInstance = new EventDBHelper(context);
				}
			}
		}
		return sInstance;
	}

	private SQLiteDatabase mDb;

	/**
	 * A null context or a failed open leaves mDb null, so every later call sees isOpen() false and
	 * returns its failure value.
	 */
	private EventDBHelper(Context context) {
		if (context == null) {
			return;
		}
		try {
			mDb = new OpenHelper(context.getApplicationContext()).getWritableDatabase();
		} catch (Throwable e) {
			Log.e("EventDB", "build failed");
		}
	}

	synchronized boolean isOpen() {
		if (mDb != null && mDb.isOpen()) {
			return true;
		} else {
			EventLib.log("db not establish and open");
			return false;
		}
	}

	/**
	 * mDb is nulled after closing and nothing reopens it, while getInstance keeps returning this
	 * same instance.
	 */
	synchronized void closeDatabase() {
		try {
			if (isOpen()) {
				mDb.close();
				mDb = null;
			}
		} catch (Throwable t) {
			EventLib.log("closeDatabase error: " + t);
		}
	}

	/**
	 * Rewrites the JSON of an existing screen row and returns the number of rows changed, 0 when
	 * no row matches, or -1.
	 */
	synchronized long updateScreen(String id, long sessionId, ScreenRecord screen) {
		if (!isOpen() || TextUtils.isEmpty(id) || screen == null) {
			return -1;
		}
		final String json = screen.toJson().toString();
		if (TextUtils.isEmpty(json)) {
			return -1;
		}
		if (EventLib.debug()) {
			EventLib.log("update screen: " + screen.screen_id);
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put(COL_VALUE, json);
			// sessionId is a long and is written into the SQL directly; the string id is passed as
			// a bound argument.
			String where = "screen_id = ? and session_id = " + sessionId;
			return mDb.update(TABLE_SCREEN, cv, where, new String[] { id });
		} catch (Exception e) {
			Log.e("EventDB", "update failed e = " + e.getMessage());
		}

		return -1;
	}

	synchronized long insertEvent(Event event) {
		if (!isOpen() || event == null) {
			return -1;
		}
		final String eventJson = event.toJson().toString();
		if (TextUtils.isEmpty(eventJson)) {
			return -1;
		}
		// The screen row is inserted only when none exists for this session and screen id, so
		// repeated events keep a single screen row. A failure here is only logged, and the event
		// is still inserted.
		if (event.screenRecord != null) {
			final ScreenRecord screenRecord = event.screenRecord;
			Cursor c = null;
			try {
				String[] cols = new String[] { COL_ID };
				String where = "session_id = " + screenRecord.session_id + " and screen_id = ?";
				c = mDb.query(TABLE_SCREEN, cols, where, new String[] { screenRecord.screen_id },
						null, null, null);
				if (!c.moveToNext()) {
					final String screenJson = screenRecord.toJson().toString();
					if (!TextUtils.isEmpty(screenJson)) {
						ContentValues cv = new ContentValues();
						cv.put(COL_SCREEN_ID, screenRecord.screen_id);
						cv.put(COL_SESSION_ID, screenRecord.session_id);
						cv.put(COL_VALUE, screenJson);
						long id = mDb.insert(TABLE_SCREEN, null, cv);
						if (id >= Long.MAX_VALUE) {
							recreateTableScreen();
						}
					}
				}
			} catch (Exception e) {
				EventLib.log("insertEvent exception " + e);
			} finally {
				safeCloseCursor(c);
			}
		}

		// insert event
		try {
			// Returns the new event row id, or -1 on failure.
			ContentValues cv = new ContentValues();

			if (event.screenRecord != null) {
				cv.put(COL_SCREEN_ID, event.screenRecord.screen_id);
			}

			cv.put(COL_SESSION_ID, event.session_id);
			cv.put(COL_TYPE, event.type);
			cv.put(COL_TIMESTAMP, event.timestamp);
			cv.put(COL_VALUE, eventJson);

			return mDb.insert(TABLE_EVENT, null, cv);
		} catch (Exception e) {
			Log.e("EventDB", "insert failed e = " + e.getMessage());
		}

		return -1;
	}

	/**
	 * Drops and recreates the table, discarding all stored events.
	 */
	synchronized void recreateTableEvent() {
		if (!isOpen()) {
			return;
		}
		try {
			if (EventLib.debug()) {
				EventLib.log("EventQueue recreateTableEvent");
			}
			mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
			mDb.execSQL(createTableEvent);
		} catch (Exception e) {
			EventLib.log("recreateTableQueue db exception " + e);
		}
	}

	synchronized void recreateTableScreen() {
		if (!isOpen()) {
			return;
		}
		try {
			if (EventLib.debug()) {
				EventLib.log("EventQueue recreateTableScreen");
			}
			mDb.execSQL("DROP TABLE IF EXISTS " + TABLE_SCREEN);
			mDb.execSQL(createTableScreen);
		} catch (Exception e) {
			EventLib.log("recreateTableQueue db exception " + e);
		}
	}

	static class ScreenModel {
		long id;
		String screen_id;
		long session_id;
		String value;

		public boolean valid() {
			return !TextUtils.isEmpty(screen_id) && !TextUtils.isEmpty(value);
		}
	}

	/**
	 * Returns the first screen row whose _id is strictly greater than id, or null. For example,
	 * with rows 3, 7 and 9, passing 3 gives row 7 and passing 9 gives null, so a caller can
	 * iterate by feeding back model.id.
	 */
	synchronized ScreenModel getScreenByMinId(long id) {
		if (!isOpen()) {
			return null;
		}
		Cursor c = null;
		ScreenModel model = null;
		try {
			String where = COL_ID + " > ?";
			c = mDb.query(TABLE_SCREEN, QUEUE_SCREEN_COLS, where, new String[] { String.valueOf(id) },
					null, null, COL_ID + " ASC", "1");
			if (c.moveToNext()) {
				model = new ScreenModel();
				model.id = c.getLong(0);
				model.screen_id = c.getString(1);
				model.session_id = c.getLong(2);
				model.value = c.getString(3);
			}
		} catch (Exception e) {
			EventLib.log("getScreen exception " + e);
		} finally {
			safeCloseCursor(c);
		}
		return model;
	}

	/**
	 * where must be a whole clause starting with where, because it is appended after the table
	 * name unparameterised. Returns -1 when the database is closed or the query fails.
	 */
	synchronized long getEventCount(String where) {
		if (!isOpen()) {
			return -1;
		}
		long count = -1;
		Cursor c = null;
		try {
			String sql;
			if (!TextUtils.isEmpty(where)) {
				sql = "select count(*) from " + TABLE_EVENT + " " + where;
			} else {
				sql = "select count(*) from " + TABLE_EVENT;
			}
			c = mDb.rawQuery(sql, null);
			if (c.moveToNext()) {
				count = c.getLong(0);
			}
		} catch (Exception e) {
			EventLib.log("getEventCount exception " + e);
		} finally {
			safeCloseCursor(c);
		}
		return count;
	}

	synchronized boolean hasEvent(String screenId, long sessionId) {
		if (!isOpen()) {
			return false;
		}
		if (TextUtils.isEmpty(screenId)) {
			return false;
		}
		// sqlEscapeString quotes the id because getEventCount takes raw SQL.
		String where = " where screen_id = " + DatabaseUtils.sqlEscapeString(screenId) + " and session_id = " + sessionId;
		return getEventCount(where) > 0;
	}

	synchronized boolean deleteScreen(long id) {
		if (!isOpen()) {
			return false;
		}
		try {
			return mDb.delete(TABLE_SCREEN, COL_ID + " = ?", new String[] { String.valueOf(id) }) > 0;
		} catch (Exception e) {
			Log.e("EventDB", "delete failed e = " + e.getMessage());
		}
		return false;
	}

	/**
	 * Appends up to maxCount events for one screen and session to events, oldest first; maxCount 0
	 * or below becomes 100. Returns the largest _id read, or -1 if none. Rows whose JSON fails to
	 * parse are skipped but still raise that id, so deleteEvents removes them too.
	 */
	synchronized long getEvents(JSONArray events, String screenId, long sessionId, int maxCount) {
		if (!isOpen()) {
			return -1;
		}
		if (events == null || TextUtils.isEmpty(screenId)) {
			return -1;
		}
		long maxId = -1;
		Cursor c = null;
		try {
			if (maxCount <= 0) {
				maxCount = 100;
			}
			String sMaxCount = String.valueOf(maxCount);
			String selection = COL_SCREEN_ID + " = ? and " + COL_SESSION_ID + " = " + sessionId;
			c = mDb.query(TABLE_EVENT, new String[] { COL_ID, COL_VALUE }, selection, new String[] { screenId },
					null,
					null, COL_ID + " ASC", sMaxCount);
			while (c.moveToNext()) {
				maxId = c.getLong(0);
				String eventJson = c.getString(1);
				if (!TextUtils.isEmpty(eventJson)) {
					try {
						events.put(new JSONObject(eventJson));
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			EventLib.log("getEvents exception " + e);
		} finally {
			safeCloseCursor(c);
		}
		return maxId;
	}

	/**
	 * Deletes every event of this screen and session with _id up to maxEventId, the value from
	 * getEvents, and returns the count. The -1 from an empty read deletes nothing.
	 */
	synchronized int deleteEvents(long maxEventId, String screenId, long sessionId) {
		if (!isOpen()) {
			return -1;
		}
		if (maxEventId < 0 || TextUtils.isEmpty(screenId)) {
			return -1;
		}

		try {
			String where = COL_SCREEN_ID + " = ? and " + COL_SESSION_ID + " = " + sessionId + " and " + COL_ID + " <= "
				+ maxEventId;
			String[] whereArgs = new String[] { screenId };

			return mDb.delete(TABLE_EVENT, where, whereArgs);
		} catch (Exception e) {
			EventLib.log("getEvents exception " + e);
		}

		return -1;
	}

	synchronized void cleanExpireEvent(long expireLogTime) {
		if (!isOpen()) {
			return;
		}
		// The cutoff is now minus expireLogTime. With expireLogTime 86400000 (one day), every
		// event stamped a day or more ago is deleted.
		long timestamp = System.currentTimeMillis() - expireLogTime;
		String[] whereArgs = new String[] { String.valueOf(timestamp) };
		try {
			int count = mDb.delete(TABLE_EVENT, COL_TIMESTAMP + " <= ? ", whereArgs);
			if (EventLib.debug()) {
				EventLib.log("cleanExpireEvent, delete count = " + count);
			}
		} catch (Exception e) {
			EventLib.log("delete expire log error:" + e);
		}
	}

	private static final String whereId = COL_ID + " = ?";

	/**
	 * Swallows close errors so finally blocks never throw.
	 */
	static void safeCloseCursor(Cursor c) {
		try {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
		}
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION); // 数据库版本号
		}

		/**
		 * Runs only when the database file is first created; onUpgrade is empty, so a version
		 * change alters no tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(createTableScreen);
				db.execSQL(createTableEvent);
			} catch (Exception e) {
				EventLib.log("create db exception " + e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
