/*
 * Stores user actions, item stats, follow states and impression data in a SQLite database that a
 * subclass opens, doing most writes on a private background thread. The save and confirm methods
 * pack each operation into ContentValues tagged with an op code under OP_KEY, or post an
 * impression list with its code in arg1, and send it to one handler. handleMsg unpacks each
 * message and hands it to processOpItem or processOpItemOther, so work is applied in the order it
 * was posted. Pending v2 and v3 actions are read with getPendingActions* and removed with
 * confirmPendingActions* only when every compared column, timestamp included, still matches.
 * Synchronized methods and the lock taken in handleMsg serialize use of mDb, which isDbOpen opens
 * lazily through the abstract openDb.
 */
package com.ss.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.ss.android.model.ImpressionSaveData;
import com.ss.android.model.ItemActionV2;
import com.ss.android.model.ItemActionV3;
import com.ss.android.model.ItemIdInfo;
import com.ss.android.model.ItemType;
import com.ss.android.model.NetRequestModel;
import com.ss.android.model.SpipeItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 在异步线程中保存用户操作(item_action)并直接更新到items表中
 * 方便直接从数据库中读取操作，不再需要额外本地存储
 * 消息上报成功后，对已上报的每条操作进行比较，和数据库中的操作一致时再删除
 * 这样可在上报消息过程中，继续记录用户的最新操作
 */
public abstract class SSDBHelper implements WeakHandler.IHandler {

    /**
     * Key under which the op code travels inside a queued ContentValues; handleMsg reads and
     * removes it before the values reach processOpItem, so it is never written as a table column.
     */
    protected static final String OP_KEY                = "ss_op_key";

    /**
     * Codes sent with MSG_OP_CONTENTVALUE and dispatched by processOpItem: 1 updates an item row,
     * 3 and 5 record a v2 or v3 action, 4 and 6 delete the matching recorded action. Code 2 has no
     * case in processOpItem, so values tagged with it change nothing.
     */
    protected static final int OP_CODE_ITEM             = 1;
    protected static final int OP_CODE_ITEM_V3          = 2;
    protected static final int OP_CODE_ITEM_ACTION      = 3;
    protected static final int OP_CODE_CONFIRM_ITEM_ACTION = 4;
    protected static final int OP_CODE_ITEM_ACTION_V3   = 5;
    protected static final int OP_CODE_CONFIRM_ITEM_ACTION_V3 = 6;

    /**
     * Sent with MSG_OP_OTHER; processOpItemOther expects the message object to be a List of
     * ImpressionSaveData.
     */
    protected static final int OP_CODE_SAVE_IMPRESSION = 10;

    /**网络请求数据**/
    protected static final int OP_CODE_DELTE_NET_REQUEST = 11;
    protected static final int OP_CODE_INSERT_OR_UPDATE_NET_REQUEST = 12;

    /**
     * Message "what" values.
     */
    private static final int MSG_OP_CONTENTVALUE = 10;
    /**
     * MSG_OP_OTHER puts the op code in arg1 and the payload in obj. MSG_OP_CONTENTVALUE carries
     * the code inside the ContentValues instead. These "what" values are separate from the op
     * codes even though the numbers overlap.
     */
    private static final int MSG_OP_OTHER        = 11;

    protected static final String TABLE_IMPRESSION = "impression";
    protected static final String TABLE_ITEM_ACTION = "item_action";
    protected static final String TABLE_ITEM_ACTION_V3 = "item_action_v3";
    protected static final String TABLE_FOLLOW  = "follow_user";

    /**
     * Delete filter for a confirmed v2 action; it binds item_id, group_item_id, action and
     * timestamp in that order. Because timestamp is compared, a row whose timestamp a newer save
     * of the same action has refreshed is not deleted.
     */
    protected static final String WhereItemAction = ItemActionCols.ITEM_ID + "=? AND " + ItemActionCols.GROUP_ITEM_ID + "=? AND " + ItemActionCols.ACTION + "=? AND " + ItemActionCols.TIMESTAMP + "=?";
    /**
     * v3 delete filter; it binds group_id, item_id, target_type, action and timestamp in that
     * order. aggr_type and extra_data are not compared.
     */
    protected static final String WhereItemActionV3 = ItemActionColsV3.GROUP_ID + "=? AND " + ItemActionColsV3.ITEM_ID + "=? AND " + ItemActionColsV3.TARGET_TYPE + "=? AND " + ItemActionColsV3.ACTION + "=? AND " + ItemActionColsV3.TIMESTAMP + "=?";

    /**
     * Pseudo-column holding the ItemType value so processOpItem can pick the model and table; it
     * is removed before any update, so it is never written.
     */
    protected static final String KEY_ITEM_TYPE         = "op_item_type";

    /**
     * Read by isDbOpen and updateItemStats. It is volatile so that a write on one thread is seen
     * by callers and by the op thread.
     */
    protected volatile boolean mClosed = false;
    /**
     * Each instance owns this one worker thread. All queued ops run on it one at a time, in
     * posting order.
     */
    protected final HandlerThread mOpThread;
    private final Handler mOpHandler;
    /**
     * Set lazily by isDbOpen and set back to null by closeDatabase; every access outside handleMsg
     * happens inside a synchronized method.
     */
    protected SQLiteDatabase mDb;
    protected final Context mContext;

    static final String LOG_TAG = "SSDBHelper";

    public interface ItemCols {
        String KEY = "key";
        String ITEM_ID = "item_id";
        String GROUP_ITEM_ID = "group_item_id";
        String AGGR_TYPE = "aggr_type";
        String TAG = "tag";
        String LEVEL = "level";
        String USER_DIGG = "user_digg";
        String USER_BURY = "user_bury";
        String USER_REPIN = "user_repin";
        String DIGG_COUNT = "digg_count";
        String BURY_COUNT = "bury_count";
        String COMMENT_COUNT = "comment_count";
        String REPIN_COUNT = "repin_count";
        String SHARE_URL = "share_url";
        String STATS_TIMESTAMP = "stats_timestamp";
        String USER_REPIN_TIME = "user_repin_time";
        String FLAG_DISLIKE = "flag_dislike";
        String FLAG_REPIN = "flag_repin";
        String FLAG_DIGG = "flag_digg";
        String BEHOT_TIME = "behot_time";   // 推荐时间
        String USER_DISLIKE = "user_dislike";
        String USER_DISLIKE_TIME = "user_dislike_time";
        String USER_DIGG_TIME = "user_digg_time";
        String READ_TIMESTAMP = "read_timestamp";
    }

    public interface FollowCols {
        String AUTO_ID = "_id";
        String DEVICE_ID = "device_id";
        String SELF_USER_ID = "self_user_id";
        String USER_ID = "user_id";
        String IS_FOLLOWING = "is_following";
    }

    protected interface ItemActionCols {
        String ITEM_ID = "item_id";
        String GROUP_ITEM_ID = "group_item_id";
        String AGGR_TYPE = "aggr_type";
        String ACTION = "action";
        String TIMESTAMP = "timestamp";
    }

    protected interface ItemActionColsV3 {
        String AUTO_ID = "_id";
        String GROUP_ID = "group_id";
        String ITEM_ID = "item_id";
        String AGGR_TYPE = "aggr_type";
        String TARGET_TYPE = "target_type";
        String ACTION = "action";
        String TIMESTAMP = "timestamp";
        String EXTRA_DATA = "extra_data";
    }

    protected interface ImpressionCols {
        String _ID = "_id";
        String KEY_NAME = "key_name";
        String LIST_TYPE = "list_type";
        String SESSION_ID = "session_id";
        String IMPRESSION = "impression";
        String EXTRA = "extra";
    }

    /**
     * Describes the items table for one ItemType: its name, its columns, how a cursor row maps to
     * an item, whether it has a user_dislike column, and whether rows are keyed by tag as well as
     * by the two ids.
     */
    public interface ItemModel<T extends SpipeItem> {
        String getTable();
        String[] getColumns();
        T extractItem(Cursor cursor);
        boolean supportDislike();
        boolean getUseTagInKey();
    }

    /**
     * Follow rows are matched either by device_id plus user_id or by self_user_id plus user_id.
     * The schema has no unique key, so the update-then-insert in the updateFollow methods is what
     * keeps a single row per pair.
     */
    public static final String createTableFollow =
            "CREATE TABLE " +
                    TABLE_FOLLOW +
                    " (" +
                    FollowCols.AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FollowCols.DEVICE_ID + " VARCHAR, " +
                    FollowCols.SELF_USER_ID + " INTEGER NOT NULL DEFAULT 0, " +
                    FollowCols.USER_ID + " INTEGER NOT NULL DEFAULT 0, " +
                    FollowCols.IS_FOLLOWING + " INTEGER NOT NULL DEFAULT 0 " +
                    ");";

    /**
     * The primary key (item_id, group_item_id, action) allows one row per action per item. A
     * repeated save of the same action therefore refreshes the timestamp instead of adding a row.
     */
    public static final String createTableItemAction =
            "CREATE TABLE " + TABLE_ITEM_ACTION +
                    " (" +
                    ItemActionCols.ITEM_ID + " INTEGER NOT NULL, " +
                    ItemActionCols.GROUP_ITEM_ID + " INTEGER NOT NULL DEFAULT 0, " +
                    ItemActionCols.AGGR_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
                    ItemActionCols.ACTION + " INTEGER NOT NULL, " +
                    ItemActionCols.TIMESTAMP + " INTEGER NOT NULL,  " +
                    "PRIMARY KEY (" +
                    ItemActionCols.ITEM_ID + ", " +
                    ItemActionCols.GROUP_ITEM_ID + ", " +
                    ItemActionCols.ACTION + ") " +
                    ");";

    /**
     * Timestamp index serving the "timestamp > ? ORDER BY timestamp" scan in getPendingActionsV2.
     */
    public static final String createItemActionIndex =
            "CREATE INDEX idx_action_time ON " + TABLE_ITEM_ACTION +
                    " (" + ItemActionCols.TIMESTAMP + ")";

    /**
     * Only the autoincrement _id is a key here. One row per group/item/action/target_type comes
     * from processOpItem updating first and inserting only when nothing matched, not from the
     * schema.
     */
    public static final String createTableItemActionV3 =
            "CREATE TABLE " + TABLE_ITEM_ACTION_V3 +
                    " (" +
                    ItemActionColsV3.AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ItemActionColsV3.GROUP_ID + " INTEGER NOT NULL, " +
                    ItemActionColsV3.ITEM_ID + " INTEGER NOT NULL DEFAULT 0, " +
                    ItemActionColsV3.AGGR_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
                    ItemActionColsV3.TARGET_TYPE + " INTEGER NOT NULL, " +
                    ItemActionColsV3.ACTION + " VARCHAR NOT NULL, " +
                    ItemActionColsV3.TIMESTAMP + " INTEGER NOT NULL, " +
                    ItemActionColsV3.EXTRA_DATA + " TEXT NOT NULL " +
                    ");";

    /**
     * No key columns: updateImpressionData replaces an entry by deleting rows with the same
     * key_name, list_type and session_id before it inserts.
     */
    public static final String createTableImpression =
            "CREATE TABLE IF NOT EXISTS " + TABLE_IMPRESSION +
                    " (" +
                    ImpressionCols.KEY_NAME + " VARCHAR, " +
                    ImpressionCols.LIST_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
                    ImpressionCols.SESSION_ID + " INTEGER NOT NULL DEFAULT 0, " +
                    ImpressionCols.IMPRESSION + " TEXT, " +
                    ImpressionCols.EXTRA + " TEXT " +
                    ")";

    /**
     * Starts the worker thread before creating the handler, because the handler needs that
     * thread's looper. Messages sent through mOpHandler then arrive in handleMsg on mOpThread.
     */
    protected SSDBHelper(Context context) {
        mContext = context;
        mOpThread = new HandlerThread("DBHelper-AsyncOp");
        mOpThread.start();
        mOpHandler = new WeakHandler(mOpThread.getLooper(), this);
    }

    /**
     * 插入或更新关注用户信息
     * 同一用户同一设备只有一条记录
     *
     * @return 参数有效且执行成功返回true；数据库未打开、参数无效或出错返回false
     */
    public synchronized boolean updateFollowByDid(String did, long uid, boolean follow) {
        // Upsert keyed by device id and followed user. It updates is_following on matching rows;
        // if none matched and follow is true, it inserts a row. An unfollow that matches no row
        // returns true without inserting. Any exception returns false.
        try {
            if (!isDbOpen())
                return false;

            if (TextUtils.isEmpty(did) || uid <= 0)
                return false;

            String selections = FollowCols.DEVICE_ID + " =?  AND " + FollowCols.USER_ID + " =? ";

            String[] selectionArgs = new String[] { did, String.valueOf(uid) };

            ContentValues values = new ContentValues();
            values.put(FollowCols.IS_FOLLOWING, bool2int(follow));

            int count = mDb.update(TABLE_FOLLOW, values, selections, selectionArgs);
            if (count > 0) {
                return true;
            } else if (follow) {
                // The inserted row carries device_id and user_id only, so self_user_id takes the
                // schema default 0.
                values = getFollowValueByDid(did, uid, follow);
                mDb.insert(TABLE_FOLLOW, null, values);

                return true;
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 按登录用户更新关注状态，记录不存在且为关注时插入
     */
    public synchronized boolean updateFollowByUserId(long selfUid, long uid, boolean follow) {
        // Same upsert, keyed by self_user_id and user_id. It also returns true when an unfollow
        // matched no row, because nothing needs to be stored.
        try {
            if (!isDbOpen()) {
                return false;
            }

            if (selfUid <= 0 || uid <= 0) {
                return false;
            }

            String selections = FollowCols.SELF_USER_ID + " =?  AND " + FollowCols.USER_ID
                + " =? ";

            String[] selectionArgs = new String[] { String.valueOf(selfUid), String.valueOf(uid) };

            ContentValues values = new ContentValues();
            values.put(FollowCols.IS_FOLLOWING, bool2int(follow));

            int count = mDb.update(TABLE_FOLLOW, values, selections, selectionArgs);
            if (count > 0) {
                return true;
                // 不存在记录
            } else if (follow) {
                // Inserted without device_id, so that column stays null for rows created through
                // this path.
                values = getFollowValueByUid(selfUid, uid, follow);
                mDb.insert(TABLE_FOLLOW, null, values);
            }

            return true;
        } catch (Exception e) {

        }

        return false;
    }

    private ContentValues getFollowValueByDid(String did, long uid, boolean follow) {
        ContentValues values = new ContentValues();
        values.put(FollowCols.DEVICE_ID, did);
        values.put(FollowCols.USER_ID, uid);
        values.put(FollowCols.IS_FOLLOWING, follow ? 1 : 0);

        return values;
    }

    private ContentValues getFollowValueByUid(long selfUid, long uid, boolean follow) {
        ContentValues values = new ContentValues();
        values.put(FollowCols.SELF_USER_ID, selfUid);
        values.put(FollowCols.USER_ID, uid);
        values.put(FollowCols.IS_FOLLOWING, follow ? 1 : 0);

        return values;
    }

    /**
     * 查询关注用户信息
     *
     * @return 存在且已关注返回true；存在且未关注返回false;不存在返回 defaultValue
     */
    public synchronized boolean queryFollowingStatusByUid(long selfUid, long uid,
            boolean defaultValue) {
        // Arguments are bound uid first, then selfUid, matching the column order in selections.
        String selections = FollowCols.USER_ID + " =?  AND " + FollowCols.SELF_USER_ID + " =?";

        String[] selectionArgs = new String[] { Long.toString(uid), Long.toString(selfUid) };

        String[] projection = new String[] { FollowCols.IS_FOLLOWING };
        Cursor cursor = null;
        try {
            if (!isDbOpen()) {
                return defaultValue;
            }
            cursor = mDb.query(TABLE_FOLLOW, projection, selections, selectionArgs, null, null,
                null);
            // Only the first matching row is read. defaultValue is passed to DBCursorHelper.getInt
            // as 1 or 0, and any nonzero is_following reads as true. If there is no row, the DB is
            // closed or an error occurs, defaultValue is returned.
            if (cursor != null && cursor.moveToFirst()) {
                return DBCursorHelper.getInt(cursor, FollowCols.IS_FOLLOWING,
                    defaultValue ? 1 : 0) == 0 ? false : true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            safeCloseCursor(cursor);
        }

        return defaultValue;
    }

    public synchronized boolean queryFollowingStatusByDid(String did, long uid,
            boolean defaultValue) {
        // Device-keyed version of the lookup above; arguments are bound uid then did, matching the
        // clause order.
        String selections = FollowCols.USER_ID + " =?  AND " + FollowCols.DEVICE_ID + " =?";

        String[] selectionArgs = new String[] { Long.toString(uid), did };

        String[] projection = new String[] { FollowCols.IS_FOLLOWING };
        Cursor cursor = null;
        try {
            if (!isDbOpen()) {
                return defaultValue;
            }
            cursor = mDb.query(TABLE_FOLLOW, projection, selections, selectionArgs, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return DBCursorHelper.getInt(cursor, FollowCols.IS_FOLLOWING,
                        defaultValue ? 1 : 0) == 0 ? false : true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            safeCloseCursor(cursor);
        }

        return defaultValue;
    }

    public static int bool2int(boolean flag) {
        return flag ? 1 : 0;
    }

    /**
     * Returns false once mClosed is set. Otherwise it opens the database through openDb on first
     * use, or after closeDatabase has nulled mDb. It is not synchronized itself; the callers in
     * this class run it under the instance lock.
     */
    protected boolean isDbOpen() {
        if (mClosed)
            return false;

        if (mDb == null)
            mDb = openDb(mContext);

        if (mDb != null && mDb.isOpen())
            return true;

        Logger.w(LOG_TAG, "db not establish and open");
        return false;
    }

    protected synchronized void closeDatabase() {
        // Quits the op thread before closing. Messages still queued are not processed, so saves
        // posted just before closing can be lost.
        mOpThread.quit();

        try {
            if (mDb != null && mDb.isOpen()) {
                mDb.close();
                // Clearing the field lets a later isDbOpen reopen through openDb, as long as
                // mClosed is still false.
                mDb = null;
            }
        } catch (Throwable t) {
            Logger.w(LOG_TAG, "closeDatabase error: " + t);
        }
    }

    /**
     * Drops ops that are queued but not started; an op already running in handleMsg still
     * completes.
     */
    public void cleanOpQueue() {
        mOpHandler.removeMessages(MSG_OP_CONTENTVALUE);
        mOpHandler.removeMessages(MSG_OP_OTHER);
    }

    /**
     * A null values is dropped silently. Anything queued is applied later on mOpThread, so callers
     * do not see the write when this returns.
     */
    protected void queueOp(ContentValues values) {
        if (values != null) {
            Message msg = mOpHandler.obtainMessage(MSG_OP_CONTENTVALUE, values);
            mOpHandler.sendMessage(msg);
        }
    }

    /**
     * The op code rides in arg1. Null payloads are not queued, since handleMsg ignores
     * MSG_OP_OTHER without an object.
     */
    protected void queueOpOther(int op_code, Object op_obj) {
        if (op_obj != null) {
            Message msg = mOpHandler.obtainMessage(MSG_OP_OTHER, op_code, 0, op_obj);
            mOpHandler.sendMessage(msg);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.what == MSG_OP_CONTENTVALUE) {
            ContentValues values = null;
            try {
                values = (msg.obj instanceof ContentValues) ? ((ContentValues) msg.obj) : null;
                // Requires OP_KEY plus at least one real column. For example, values holding only
                // OP_KEY has size 1 and is logged and dropped.
                if (values == null || values.size() < 2 || !values.containsKey(OP_KEY)) {
                    Logger.w(LOG_TAG, "op action invalid: " + (values == null ? "null" : values.toString()));
                    return;
                }
                int op_code = values.getAsInteger(OP_KEY);
                values.remove(OP_KEY);
                // Taking the instance lock keeps this write from interleaving with the
                // synchronized public methods that also use mDb. isDbOpen is checked inside the
                // lock because closeDatabase also holds it.
                synchronized (this) {
                    if (isDbOpen())
                        processOpItem(op_code, values);
                }
            } catch (Exception e) {
                Logger.w(LOG_TAG, "op action exception: " + e);
            }
        } else if (msg.what == MSG_OP_OTHER && msg.obj != null) {
            try {
                processOpItemOther(msg.arg1, msg.obj);
            } catch (Exception e) {
                Logger.w(LOG_TAG, "other op action exception: " + e);
            }
        }
    }

    protected static void safeCloseCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {// cursor is null or closed
        }
    }

    /**
     * Closes the cursor, then ends any open transaction. If setTransactionSuccessful was not
     * called, ending it rolls back the work done inside it.
     */
    protected static void safeCloseCursorAndEndTX(Cursor cursor, SQLiteDatabase db) {
        safeCloseCursor(cursor);
        try {
            if (db != null && db.inTransaction())
                db.endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Queries sqlite_master through mDb directly, so the caller must already have passed isDbOpen.
     * An empty name or any query error gives false.
     */
    protected boolean isTableExists(String tn) {
        if (StringUtils.isEmpty(tn))
            return false;

        int count = 0;
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] { tn });
            if (c.moveToNext())
                count = c.getInt(0);
            c.close();
            c = null;
            return count > 0;
        } catch (Exception e) {
            Logger.w(LOG_TAG, "isTableExists exception: " + e);
        }finally{
            if(c!=null){
                try{
                  c.close();
                }catch(Exception e){
                   //ignore
                }
            }
        }
        return false;
    }

    /**
     * Applies one queued op on the worker thread. The v2 and v3 action cases validate their fields
     * and then either delete an exact match (confirm) or update-then-insert (save). The item case
     * updates whatever columns remain after the key fields are removed. An invalid field ends the
     * op quietly.
     */
    protected void processOpItem(int op_code, ContentValues values) {
        if (values == null || values.size() == 0)
            return;

        switch (op_code) {
        case OP_CODE_CONFIRM_ITEM_ACTION_V3:
        case OP_CODE_ITEM_ACTION_V3:
            // If the v3 table does not exist, v3 saves and confirms are dropped silently.
            if (!isTableExists(TABLE_ITEM_ACTION_V3))
                return;

            String action = values.getAsString(ItemActionColsV3.ACTION);
            if (StringUtils.isEmpty(action))
                return;

            Long grp_id = values.getAsLong(ItemActionColsV3.GROUP_ID);
            if (grp_id == null || grp_id <= 0)
                return;

            // item_id and aggr_type default to 0 when absent, matching the column defaults, so
            // confirm and save bind the same values as the stored row.
            Long item_id = Long.valueOf(0);
            Integer aggr_type = Integer.valueOf(0);
            if (values.containsKey(ItemActionColsV3.ITEM_ID))
                item_id = values.getAsLong(ItemActionColsV3.ITEM_ID);
            if (values.containsKey(ItemActionColsV3.AGGR_TYPE))
                aggr_type = values.getAsInteger(ItemActionColsV3.AGGR_TYPE);
            Integer target_type = values.getAsInteger(ItemActionColsV3.TARGET_TYPE);
            if (target_type == null || target_type <= 0)
                return;
            Long timestamp = values.getAsLong(ItemActionColsV3.TIMESTAMP);
            if (timestamp == null || timestamp <= 0)
                return;
            String extra_data = values.getAsString(ItemActionColsV3.EXTRA_DATA);
            if (extra_data == null)
                extra_data = "";

            // 6 is OP_CODE_CONFIRM_ITEM_ACTION_V3: the recorded row is removed only if all five
            // filter columns, including timestamp, are unchanged.
            if (op_code == 6) {
                // 删除
                String[] parmas = new String[] { String.valueOf(grp_id), String.valueOf(item_id), String.valueOf(target_type), action, String.valueOf(timestamp) };
                mDb.delete(TABLE_ITEM_ACTION_V3, WhereItemActionV3, parmas);
            } else {
                // 插入或更新
                String[] parmas = new String[] { String.valueOf(grp_id), String.valueOf(item_id), action, String.valueOf(target_type) };

                values.clear();
                values.put(ItemActionColsV3.TIMESTAMP, timestamp);
                values.put(ItemActionColsV3.EXTRA_DATA, extra_data);
                int count = mDb.update(TABLE_ITEM_ACTION_V3, values, ItemActionColsV3.GROUP_ID + "=? AND " + ItemActionColsV3.ITEM_ID + "=? AND " + ItemActionColsV3.ACTION + "=? AND " + ItemActionColsV3.TARGET_TYPE + "=?", parmas);
                if (count > 0)
                    return;

                // When no row matched, it reuses values, which already holds timestamp and
                // extra_data, and adds the identifying columns for the insert.
                values.put(ItemActionColsV3.GROUP_ID, grp_id);
                values.put(ItemActionColsV3.ITEM_ID, item_id);
                values.put(ItemActionColsV3.AGGR_TYPE, aggr_type);
                values.put(ItemActionColsV3.ACTION, action);
                values.put(ItemActionColsV3.TARGET_TYPE, target_type);
                mDb.insert(TABLE_ITEM_ACTION_V3, null, values);
            }
            break;
        case OP_CODE_CONFIRM_ITEM_ACTION:
        case OP_CODE_ITEM_ACTION:
            // Callers put ItemCols.ITEM_ID and ItemCols.GROUP_ITEM_ID, which are the same strings
            // as the ItemActionCols keys read here. group_item_id and aggr_type fall back to 0.
            item_id = values.getAsLong(ItemActionCols.ITEM_ID);
            if (item_id == null || item_id <= 0)
                return;

            Long group_item_id = Long.valueOf(0);
            aggr_type = Integer.valueOf(0);
            if (values.containsKey(ItemActionCols.GROUP_ITEM_ID))
                group_item_id = values.getAsLong(ItemActionCols.GROUP_ITEM_ID);
            if (values.containsKey(ItemActionCols.AGGR_TYPE))
                aggr_type = values.getAsInteger(ItemActionCols.AGGR_TYPE);
            Integer act = values.getAsInteger(ItemActionCols.ACTION);
            if (act == null || act <= 0)
                return;
            timestamp = values.getAsLong(ItemActionCols.TIMESTAMP);
            if (timestamp == null || timestamp <= 0)
                return;

            // Example: a stored row (item 7, group 8, action 1, ts 100). A confirm with ts 100
            // deletes it. If a newer save has already raised ts to 150, the delete matches nothing
            // and the newer action stays pending.
            if (op_code == OP_CODE_CONFIRM_ITEM_ACTION) {
                String[] params = new String[] { String.valueOf(item_id), String.valueOf(group_item_id), String.valueOf(act), String.valueOf(timestamp) };
                mDb.delete(TABLE_ITEM_ACTION, WhereItemAction, params);
            } else {
                // The primary key guarantees at most one row per item, group and action, so the
                // update either refreshes that row's timestamp or matches nothing and falls
                // through to insert.
                String[] params = new String[] { String.valueOf(item_id), String.valueOf(group_item_id), String.valueOf(act) };
                values.clear();
                values.put(ItemActionCols.TIMESTAMP, timestamp);
                int count = mDb.update(TABLE_ITEM_ACTION, values, ItemActionCols.ITEM_ID + "=? AND " + ItemActionCols.GROUP_ITEM_ID + "=? AND " + ItemActionCols.ACTION + "=?", params);
                if (count > 0)
                    return;
                values.put(ItemActionCols.ITEM_ID, item_id);
                values.put(ItemActionCols.GROUP_ITEM_ID, group_item_id);
                values.put(ItemActionCols.AGGR_TYPE, aggr_type);
                values.put(ItemActionCols.ACTION, act);
                mDb.insert(TABLE_ITEM_ACTION, null, values);
            }
            break;
        case OP_CODE_ITEM:
            item_id = values.getAsLong(ItemCols.ITEM_ID);
            if (item_id != null && item_id > 0) {
                group_item_id = Long.valueOf(0);
                if (values.containsKey(ItemCols.GROUP_ITEM_ID))
                    group_item_id = values.getAsLong(ItemCols.GROUP_ITEM_ID);

                String where = ItemCols.ITEM_ID + " =? AND " + ItemCols.GROUP_ITEM_ID + " =?";
                String[] params;
                // The item type must resolve to an ItemType and a non-null model; otherwise the op
                // is dropped.
                Integer item_type = values.getAsInteger(KEY_ITEM_TYPE);
                if (item_type == null)
                    return;
                ItemType type = ItemType.fromValue(item_type);
                if (type == null)
                    return;
                ItemModel<?> model = getItemModel(type);
                if (model == null)
                    return;
                // Tag-keyed models put tag first, so params become tag, item_id, group_item_id. A
                // missing tag abandons the update.
                if (model.getUseTagInKey()) {
                    String tag = values.getAsString(ItemCols.TAG);
                    if (StringUtils.isEmpty(tag))
                        return;
                    where = ItemCols.TAG + " =? AND " + where;
                    params = new String[] { tag, String.valueOf(item_id), String.valueOf(group_item_id) };
                } else {
                    params = new String[] { String.valueOf(item_id), String.valueOf(group_item_id) };
                }
                // Example from updateItemStats: handleMsg already removed OP_KEY, and these four
                // removals leave digg_count, bury_count, comment_count and stats_timestamp as the
                // SET columns. If nothing remains, no update runs. A missing item row is never
                // inserted here.
                values.remove(KEY_ITEM_TYPE);
                values.remove(ItemCols.ITEM_ID);
                values.remove(ItemCols.GROUP_ITEM_ID);
                values.remove(ItemCols.TAG);
                if (values.size() > 0) {
                    String table = getItemTable(type);
                    if (!StringUtils.isEmpty(table))
                        mDb.update(table, values, where, params);
                }
            }
            break;
        }
    }

    /**
     * Impression saves pass true for both insert and update, so each entry replaces any row with
     * the same key, list type and session. Other codes are only logged.
     */
    protected void processOpItemOther(int op_code, Object op_obj) {
        boolean insert_data = false;
        boolean update_data = false;
        switch (op_code) {
        case OP_CODE_SAVE_IMPRESSION:
            insert_data = true;
            update_data = true;
            if (op_obj instanceof List<?>)
                updateImpressionData((List<ImpressionSaveData>) op_obj, insert_data, update_data);
            break;
        default:
            Logger.w(LOG_TAG, "unkown other op_code " + op_code);
        }
    }

    protected abstract ItemModel<?> getItemModel(ItemType type);

    /**
     * Null when the type is null or the subclass has no model for it.
     */
    protected String getItemTable(ItemType type) {
        if (type == null)
            return null;
        ItemModel<?> model = getItemModel(type);
        return model != null ? model.getTable() : null;
    }

    protected abstract SQLiteDatabase openDb(Context context);

    protected abstract ContentValues encapsulateColumns(SpipeItem item,
            boolean filter_empty_string);

    /**
     * Queues a stats-only update of the item row. It returns at once after close, and the item's
     * mItemType is dereferenced, so item must not be null.
     */
    public void updateItemStats(SpipeItem item) {
        if (mClosed)
            return;
        ContentValues values = new ContentValues();
        values.put(OP_KEY, OP_CODE_ITEM);
        values.put(KEY_ITEM_TYPE, item.mItemType.getValue());
        values.put(ItemCols.ITEM_ID, item.mGroupId);// item_id 列存的是 group id
        values.put(ItemCols.GROUP_ITEM_ID, item.mItemId);// group_item_id 列存的是 item id
        values.put(ItemCols.TAG, item.mTag);
        values.put(ItemCols.DIGG_COUNT, item.mDiggCount);
        values.put(ItemCols.BURY_COUNT, item.mBuryCount);
        values.put(ItemCols.COMMENT_COUNT, item.mCommentCount);
        values.put(ItemCols.STATS_TIMESTAMP, item.mStatsTimestamp);
        queueOp(values);
    }

    /**
     * save pending user action (v2) and update the item
     */
    public void saveItemAction(int action, long timestamp, SpipeItem item) {
        // 更新item
        onSpipeItemActionSaved(action, timestamp, item);

        // item_action
        ContentValues values = new ContentValues();
        // onSpipeItemActionSaved queues the item row update first. Since one thread processes the
        // queue in order, the items table reflects the action before the action row is stored.
        values.put(OP_KEY, OP_CODE_ITEM_ACTION);
        values.put(KEY_ITEM_TYPE, item.mItemType.getValue());
        values.put(ItemCols.ITEM_ID, item.mGroupId);
        values.put(ItemCols.GROUP_ITEM_ID, item.mItemId);
        values.put(ItemActionCols.AGGR_TYPE, item.mAggrType);
        values.put(ItemActionCols.ACTION, action);
        values.put(ItemActionCols.TIMESTAMP, timestamp);
        queueOp(values);
    }

    /**
     * Queues a v3 action save. messages.id_info is read without a null check.
     */
    public void saveItemActionV3(ItemActionV3 messages) {
        if (messages == null)
            return;

        // item_action_v3
        ContentValues values = new ContentValues();
        values.put(OP_KEY, OP_CODE_ITEM_ACTION_V3);
        values.put(ItemActionColsV3.GROUP_ID, messages.id_info.mGroupId);
        values.put(ItemActionColsV3.ITEM_ID, messages.id_info.mItemId);
        values.put(ItemActionColsV3.AGGR_TYPE, messages.id_info.mAggrType);
        values.put(ItemActionColsV3.ACTION, messages.action);
        values.put(ItemActionColsV3.TIMESTAMP, messages.timestamp);
        values.put(ItemActionColsV3.TARGET_TYPE, messages.type);
        values.put(ItemActionColsV3.EXTRA_DATA, messages.extra);
        queueOp(values);
    }

    /**
     * The item update, if any, is queued before the action row, mirroring the v2 order.
     */
    public void saveItemActionV3(ItemActionV3 messages, SpipeItem item) {
        if (messages == null) {
            return;
        }
        if (item != null) {
            onItemActionV3Saved(messages, item);
        }
        saveItemActionV3(messages);
    }

    /**
     * 更新items表
     */
    private void onItemActionV3Saved(ItemActionV3 messages, SpipeItem mItem) {
        // Only target types 1, 3 and 8, with action "dislike", reach the items table, as v2 code
        // 9. Every other v3 action updates no item row.
        if (messages == null || mItem == null)
            return;

        // 只处理这几种目标类型
        switch (messages.type) {
        case 1:
        case 3:
        case 8:
            break;
        default:
            return;
        }

        int action = -1;
        if ("dislike".equals(messages.action))
            action = 9; // dislike

        if (action > 0)
            onSpipeItemActionSaved(action, messages.timestamp, mItem);
    }

    /**
     * Builds an OP_CODE_ITEM update carrying the item's current in-memory flags and counts for the
     * given action code. It queues nothing for codes outside the handled cases, or for dislike
     * codes on a model without dislike support.
     */
    private void onSpipeItemActionSaved(int action, long timestamp, SpipeItem item) {
        if(item==null){
            return;
        }
        ItemModel<?> model = getItemModel(item.mItemType);
        if (model == null)
            return;

        // items
        ContentValues values = new ContentValues();
        values.put(OP_KEY, OP_CODE_ITEM);
        values.put(KEY_ITEM_TYPE, item.mItemType.getValue());
        values.put(ItemCols.ITEM_ID, item.mGroupId);
        values.put(ItemCols.GROUP_ITEM_ID, item.mItemId);
        values.put(ItemCols.TAG, item.mTag);
        // 毫秒转为秒
        long real_timestamp = timestamp / 1000;
        // Timestamps arrive in milliseconds; only repin uses the converted value, for example
        // 1234567 ms becomes 1234 s.
        switch (action) {
        case 1: // digg
        case 2: // bury
            values.put(ItemCols.USER_DIGG, bool2int(item.mUserDigg));
            values.put(ItemCols.USER_BURY, bool2int(item.mUserBury));
            values.put(ItemCols.DIGG_COUNT, item.mDiggCount);
            values.put(ItemCols.BURY_COUNT, item.mBuryCount);
            break;
        case 4: // repin
        case 5: // unrepin
            // Writes the seconds value back into the caller's item as well as into the queued row.
            item.mUserRepinTime = real_timestamp;
            values.put(ItemCols.USER_REPIN, bool2int(item.mUserRepin));
            values.put(ItemCols.USER_REPIN_TIME, item.mUserRepinTime);
            values.put(ItemCols.REPIN_COUNT, item.mRepinCount);
            break;
        case 9: // dislike
        case 10: // undislike
            // Dislike and undislike both store the item's current mUserDislike flag, and only for
            // models whose table has that column.
            if (model.supportDislike()) {
                values.put(ItemCols.USER_DISLIKE, bool2int(item.mUserDislike));
                break;
            } else {
                return;
            }
        default:
            return;
        }
        queueOp(values);
    }

    /**
     * After the server accepts an action, it optionally refreshes the item's counts, then removes
     * the recorded v2 action row. Both ops are queued, so they run in this order.
     */
    public void confirmItemAction(int action, long timestamp, SpipeItem item,
            boolean updateCount) {
        if (item == null)
            return;

        ItemModel<?> model = getItemModel(item.mItemType);
        if (model == null)
            return;

        // Only the listed action codes may refresh counts; for any other code updateCount is
        // forced to false.
        switch (action) {
        case 1: // digg
        case 2: // bury
        case 9: // dislike
        case 10: // undislike
        case 4: // repin
        case 5: // unrepin
            break;
        default:
            updateCount = false;
            break;
        }

        if (updateCount) {
            ContentValues values = new ContentValues();
            values.put(OP_KEY, OP_CODE_ITEM);
            values.put(KEY_ITEM_TYPE, item.mItemType.getValue());
            values.put(ItemCols.ITEM_ID, item.mGroupId);
            values.put(ItemCols.GROUP_ITEM_ID, item.mItemId);
            values.put(ItemCols.TAG, item.mTag);
            values.put(ItemCols.DIGG_COUNT, item.mDiggCount);
            values.put(ItemCols.BURY_COUNT, item.mBuryCount);
            values.put(ItemCols.COMMENT_COUNT, item.mCommentCount);
            values.put(ItemCols.REPIN_COUNT, item.mRepinCount);
            queueOp(values);
        }

        // The delete is queued only for a positive timestamp. processOpItem would reject a zero or
        // negative one anyway, because the row must match exactly.
        if (timestamp > 0) {
            ContentValues values = new ContentValues();
            values.put(OP_KEY, OP_CODE_CONFIRM_ITEM_ACTION);
            values.put(KEY_ITEM_TYPE, item.mItemType.getValue());
            values.put(ItemCols.ITEM_ID, item.mGroupId);
            values.put(ItemCols.GROUP_ITEM_ID, item.mItemId);
            values.put(ItemActionCols.AGGR_TYPE, item.mAggrType);
            values.put(ItemActionCols.ACTION, action);
            values.put(ItemActionCols.TIMESTAMP, timestamp);
            queueOp(values);
        }
    }

    /**
     * extra_data is left out because WhereItemActionV3 does not compare it.
     */
    public void confirmItemActionV3(ItemActionV3 messages) {
        if (messages == null)
            return;

        ContentValues values = new ContentValues();
        values.put(OP_KEY, OP_CODE_CONFIRM_ITEM_ACTION_V3);
        values.put(ItemActionColsV3.GROUP_ID, messages.id_info.mGroupId);
        values.put(ItemActionColsV3.ITEM_ID, messages.id_info.mItemId);
        values.put(ItemActionColsV3.AGGR_TYPE, messages.id_info.mAggrType);
        values.put(ItemActionColsV3.TARGET_TYPE, messages.type);
        values.put(ItemActionColsV3.ACTION, messages.action);
        values.put(ItemActionColsV3.TIMESTAMP, messages.timestamp);
        queueOp(values);
    }

    /**
     * Returns up to num v2 actions with timestamp greater than max_timestamp, oldest first. The
     * list is empty when the DB is closed. If an error happens mid-read, it holds the rows read so
     * far.
     */
    public synchronized List<ItemActionV2> getPendingActionsV2(long max_timestamp, int num) {
        ArrayList<ItemActionV2> messages = new ArrayList<ItemActionV2>();
        if (!isDbOpen())
            return messages;
        Cursor cursor = null;
        try {
            String selects = ItemActionCols.TIMESTAMP + "> ?";
            String[] selectArgs = new String[] { String.valueOf(max_timestamp) };
            String[] columns = new String[] { ItemActionCols.ITEM_ID, ItemActionCols.GROUP_ITEM_ID, ItemActionCols.AGGR_TYPE, ItemActionCols.ACTION, ItemActionCols.TIMESTAMP };
            // num becomes the SQL LIMIT; for example num 50 gives LIMIT 50.
            cursor = mDb.query(TABLE_ITEM_ACTION, columns, selects, selectArgs, null, null, ItemActionCols.TIMESTAMP + " ASC", String.valueOf(num));
            int col_item_id = 0;
            int col_group_item_id = 1;
            int col_aggr_type = 2;
            int col_action = 3;
            int col_timestamp = 4;
            while (cursor.moveToNext()) {
                // Fixed indices follow the order of the columns array above; changing that array
                // requires changing these.
                ItemIdInfo id_info = new ItemIdInfo(cursor.getLong(col_item_id), cursor.getLong(col_group_item_id), cursor.getInt(col_aggr_type));
                int action = cursor.getInt(col_action);
                long timestamp = cursor.getLong(col_timestamp);
                ItemActionV2 message = new ItemActionV2(id_info, action, timestamp);
                messages.add(message);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "get item action v2 exception: " + e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return messages;
    }

    /**
     * Like getPendingActionsV2, but it returns null when the v3 table is missing and an empty list
     * when the DB is closed, so callers must handle both.
     */
    public synchronized List<ItemActionV3> getPendingActionsV3(long max_timestamp, int num) {
        ArrayList<ItemActionV3> messages = new ArrayList<ItemActionV3>();
        if (!isDbOpen())
            return messages;

        if (!isTableExists(TABLE_ITEM_ACTION_V3))
            return null;

        Cursor cursor = null;
        try {
            String selects = ItemActionColsV3.TIMESTAMP + "> ?";
            String[] selectArgs = new String[] { String.valueOf(max_timestamp) };
            String[] columns = new String[] { ItemActionColsV3.GROUP_ID, ItemActionColsV3.ITEM_ID, ItemActionColsV3.AGGR_TYPE, ItemActionColsV3.TARGET_TYPE, ItemActionColsV3.ACTION, ItemActionColsV3.TIMESTAMP, ItemActionColsV3.EXTRA_DATA };
            cursor = mDb.query(TABLE_ITEM_ACTION_V3, columns, selects, selectArgs, null, null, ItemActionColsV3.TIMESTAMP + " ASC", String.valueOf(num));
            int col_group_id = 0;
            int col_item_id = 1;
            int col_aggr_type = 2;
            int col_target_type = 3;
            int col_action = 4;
            int col_timestamp = 5;
            int col_extra_data = 6;

            while (cursor.moveToNext()) {

                long ms_group_id = cursor.getLong(col_group_id);
                long ms_item_id = cursor.getLong(col_item_id);
                int ms_aggr_type = cursor.getInt(col_aggr_type);
                int ms_target_type = cursor.getInt(col_target_type);
                String ms_action = cursor.getString(col_action);
                long ms_timestamp = cursor.getLong(col_timestamp);
                String ms_extra_data = cursor.getString(col_extra_data);

                // ItemIdInfo is built as group id, item id, aggr type, the same order the v3
                // columns were read in.
                ItemActionV3 message = new ItemActionV3(ms_action, new ItemIdInfo(ms_group_id, ms_item_id, ms_aggr_type), ms_target_type, ms_timestamp, ms_extra_data);
                messages.add(message);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "exception in getPendingActionsV3 : " + e.toString());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "exception in getPendingActionsV3 when close dbcursor : "
                            + e.toString());
                }
            }
        }

        return messages;
    }

    /**处理网络请求的缓存*/
    public NetRequestModel getNextPendingNetRequest(long current_timestamp) {
        return null;
    }

    public void deleteNetRequest(NetRequestModel request) {
        return;
    }

    public void insertOrUpdateNetRequest(NetRequestModel request) {
        return;
    }


    /**
     * Deletes each reported v2 action inside one transaction. If any delete throws, the
     * transaction is never marked successful, so endTransaction rolls back every delete from this
     * call.
     */
    public synchronized void confirmPendingActionsV2(List<ItemActionV2> list) {
        if (list == null || list.isEmpty())
            return;

        if (!isDbOpen()) {
            return;
        }

        try {
            mDb.beginTransaction();

            ContentValues values = new ContentValues();
            String[] columns = new String[4];
            for (ItemActionV2 msg : list) {
                values.clear();
                // Group id goes into the item_id position and item id into group_item_id, matching
                // how saveItemAction stored them.
                columns[0] = String.valueOf(msg.id_info.mGroupId);
                columns[1] = String.valueOf(msg.id_info.mItemId);
                columns[2] = String.valueOf(msg.action);
                columns[3] = String.valueOf(msg.timestamp);
                mDb.delete(TABLE_ITEM_ACTION, WhereItemAction, columns);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "confirm pending item action v2 exception: " + e);
        } finally {
            try {
                mDb.endTransaction();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * v3 version of the confirm: nothing is deleted if the table is missing, and it is
     * all-or-nothing inside one transaction.
     */
    public synchronized void confirmPendingActionsV3(List<ItemActionV3> list) {
        if (list == null || list.isEmpty())
            return;

        if (!isDbOpen())
            return;

        if (!isTableExists(TABLE_ITEM_ACTION_V3))
            return;

        try {
            mDb.beginTransaction();
            String[] columns = new String[5];
            ContentValues values = new ContentValues();
            for (ItemActionV3 msg : list) {
                values.clear();
                // Binding order group, item, target_type, action, timestamp must match
                // WhereItemActionV3.
                columns[0] = String.valueOf(msg.id_info.mGroupId);
                columns[1] = String.valueOf(msg.id_info.mItemId);
                columns[2] = String.valueOf(msg.type);
                columns[3] = msg.action;
                columns[4] = String.valueOf(msg.timestamp);
                mDb.delete(TABLE_ITEM_ACTION_V3, WhereItemActionV3, columns);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "confirm pending item action v3 exception: " + e.toString());
        } finally {
            try {
                mDb.endTransaction();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Appends at most 200 impression rows of the given session to the caller's list, then deletes
     * every row of that session and of all earlier sessions. It gives up quietly on a non-positive
     * session, a null list, a closed DB or a missing table.
     */
    public synchronized void getAndClearImpressionList(long session_id,
            List<ImpressionSaveData> list) {
        if (session_id <= 0 || list == null)
            return;

        Cursor cursor = null;
        try {
            if (!isDbOpen())
                return;
            if (!isTableExists(TABLE_IMPRESSION))
                return;

            String selects = ImpressionCols.SESSION_ID + "=?";
            String[] selectArgs = new String[] { String.valueOf(session_id) };
            String[] columns = new String[] { ImpressionCols.KEY_NAME, ImpressionCols.LIST_TYPE, ImpressionCols.IMPRESSION, ImpressionCols.EXTRA };
            cursor = mDb.query(TABLE_IMPRESSION, columns, selects, selectArgs, null, null, null, "200");
            int col_key_name = 0;
            int col_list_type = 1;
            int col_impression = 2;
            int col_extra = 3;
            String key_name;
            int list_type;
            String impression;
            String extra;
            while (cursor.moveToNext()) {
                key_name = cursor.getString(col_key_name);
                list_type = cursor.getInt(col_list_type);
                impression = cursor.getString(col_impression);
                extra = cursor.getString(col_extra);
                // Rows with an empty key, or whose impression text is empty or not a JSON array,
                // are skipped. The delete below still removes them.
                if (StringUtils.isEmpty(key_name))
                    continue;
                try {
                    JSONArray temp = new JSONArray(impression);
                    if (temp.length() <= 0)
                        continue;
                    ImpressionSaveData data = new ImpressionSaveData();
                    data.key_name = key_name;
                    data.list_type = list_type;
                    data.session_id = session_id;
                    data.impression_array = temp;
                    data.extraJson = extra;
                    list.add(data);
                } catch (Exception e) {

                }
            }

            // The cursor is closed and nulled before the delete, so the finally block does not
            // close it again.
            cursor.close();
            cursor = null;

            // 读取完毕后删除该会话及更早会话的记录
            mDb.delete(TABLE_IMPRESSION, ImpressionCols.SESSION_ID + "<=?", selectArgs);
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Writes a batch of impression entries inside one transaction: with update_data, it deletes
     * any row having the same key_name, list_type and session_id; with insert_data, it then
     * inserts the entry.
     */
    public synchronized void updateImpressionData(List<ImpressionSaveData> json_list, boolean insert_data, boolean update_data) {
        if (json_list == null || json_list.isEmpty())
            return;

        if (!insert_data && !update_data)
            return;

        boolean end_trasaction = false;
        try {
            // The mDb == null test comes first, so when the database has not been opened yet this
            // returns instead of letting isDbOpen open it.
            if (mDb == null || !isDbOpen())
                return;

            if (!isTableExists(TABLE_IMPRESSION))
                return;

            mDb.beginTransaction();
            end_trasaction = true;
            boolean end_loop = false;

            String[] columns = new String[] { "", "", "" };
            ContentValues values;
            for (ImpressionSaveData save_data : json_list) {
                String key_name = save_data.key_name;
                int list_type = save_data.list_type;
                long session_id = save_data.session_id;
                String extra = save_data.extraJson;
                // An entry with an empty key, or a null or empty array, stops the loop. The
                // transaction is then never marked successful, so earlier writes from this call
                // are rolled back too.
                if (StringUtils.isEmpty(key_name)) {
                    end_loop = true;
                    break;
                }

                if (save_data.impression_array != null && save_data.impression_array.length() > 0) {
                    String impression = save_data.impression_array.toString();
                    // Delete-then-insert acts as a replace, since the table has no key that could
                    // make insert overwrite a row.
                    if (update_data) {
                        columns[0] = key_name;
                        columns[1] = String.valueOf(list_type);
                        columns[2] = String.valueOf(session_id);
                        mDb.delete(TABLE_IMPRESSION, ImpressionCols.KEY_NAME + "=? AND " + ImpressionCols.LIST_TYPE + "=? AND " + ImpressionCols.SESSION_ID + "=?", columns);
                    }
                    if (insert_data) {
                        values = new ContentValues();
                        values.put(ImpressionCols.KEY_NAME, key_name);
                        values.put(ImpressionCols.LIST_TYPE, list_type);
                        values.put(ImpressionCols.IMPRESSION, impression);
                        values.put(ImpressionCols.SESSION_ID, session_id);
                        values.put(ImpressionCols.EXTRA, extra);
                        mDb.insert(TABLE_IMPRESSION, null, values);
                    }
                } else {
                    end_loop = true;
                    break;
                }
            }

            if (!end_loop) {
                mDb.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "updateImpressionData exception: " + e);
        } finally {
            if (end_trasaction && mDb != null) {
                try {
                    mDb.endTransaction();
                } catch (Exception e) {
                    //ignore
                }
            }
        }

    }

    public void saveImpressionDataAsync(List<ImpressionSaveData> json_list) {
        if (json_list != null && !json_list.isEmpty())
            queueOpOther(OP_CODE_SAVE_IMPRESSION, json_list);
    }

    /**
     * Merges a server favorite list into the items table inside one transaction and returns how
     * many items were not already repinned locally. Existing rows get only their repin flag and
     * time updated, and new rows are inserted whole.
     */
    public synchronized <T extends SpipeItem> int insertFavorList(ItemModel<T> model, List<T> list) {
        if (list == null || list.isEmpty())
            return 0;

        if (!isDbOpen())
            return 0;

        int user_digg_count = 0;
        String[] columns;
        String where, table;
        boolean use_tag;
        try {
            try {
                mDb.beginTransaction();
                String[] values;
                // Column indices are 0 user_repin, 1 user_repin_time and, for dislike-capable
                // models, 2 user_dislike; the cursor reads below depend on this order.
                columns = new String[] { SSDBHelper.ItemCols.USER_REPIN, SSDBHelper.ItemCols.USER_REPIN_TIME };
                if (model.supportDislike())
                    columns = new String[] { SSDBHelper.ItemCols.USER_REPIN, SSDBHelper.ItemCols.USER_REPIN_TIME, SSDBHelper.ItemCols.USER_DISLIKE };
                use_tag = model.getUseTagInKey();
                int offset = 0;
                table = model.getTable();
                // With a tag key the ids shift one slot right: values becomes tag, group id, item
                // id, and offset 1 puts the ids in the right places.
                if (use_tag) {
                    values = new String[] { "", "0", "0" };
                    where = ItemCols.TAG + " =? AND " + ItemCols.ITEM_ID + " =? AND " + ItemCols.GROUP_ITEM_ID + " =?";
                    offset = 1;
                } else {
                    values = new String[] { "0", "0" };
                    where = ItemCols.ITEM_ID + " =? AND " + ItemCols.GROUP_ITEM_ID + " =?";
                }
                long local_user_repin_time;
                for (T item : list) {
                    boolean db_has_youself_item;
                    boolean db_isUserRepin;
                    boolean isItemStableUserRepin = false;
                    boolean is_new_repin;

                    // Every item in the list is treated as repinned, and the caller sees the flag
                    // set on its objects.
                    item.mUserRepin = true;// 更新 item 的user_repin的值，方便返回
                    if (use_tag)
                        values[0] = item.mTag;
                    values[0 + offset] = String.valueOf(item.mGroupId);
                    values[1 + offset] = String.valueOf(item.mItemId);
                    Cursor cursor = mDb.query(table, columns, where, values, null, null, null, "1");
                    if (cursor.moveToNext()) {
                        db_has_youself_item = true;
                        db_isUserRepin = cursor.getInt(0) > 0;
                        local_user_repin_time = cursor.getLong(1);
                        if (model.supportDislike())
                            item.mUserDislike = cursor.getInt(2) > 0;
                        // A local un-repin newer than the server's repin wins. Example: the row
                        // has user_repin 0 and time 200, the item time is 150, so the row is left
                        // alone and not counted. If the row has user_repin 1 and time 300 against
                        // item time 250, the item takes 300 and the row is updated.
                        if (!db_isUserRepin && local_user_repin_time > item.mUserRepinTime) {
                            isItemStableUserRepin = false;
                            is_new_repin = false;
                        } else {
                            if (db_isUserRepin && local_user_repin_time > item.mUserRepinTime)
                                item.mUserRepinTime = local_user_repin_time;
                            isItemStableUserRepin = true;
                            is_new_repin = true;
                        }
                        // Already repinned locally means it is not new, even though the row may
                        // still be updated with a later time.
                        if (db_isUserRepin)
                            is_new_repin = false;
                    } else {
                        db_has_youself_item = false;
                        is_new_repin = true;
                        isItemStableUserRepin = false;
                    }

                    // item 已存在时只更新收藏标记和收藏时间
                    cursor.close();
                    // Counts new inserts and rows that change from not repinned to repinned.
                    if (is_new_repin)
                        user_digg_count++;
                    if (db_has_youself_item) {
                        if (isItemStableUserRepin) {
                            ContentValues cvs = new ContentValues();
                            cvs.put(ItemCols.USER_REPIN, item.mUserRepin);
                            cvs.put(ItemCols.USER_REPIN_TIME, item.mUserRepinTime);
                            mDb.update(table, cvs, where, values);
                        }
                    } else {

                        // encapsulateColumns is asked for all columns, empty strings included; a
                        // null result skips the insert.
                        ContentValues cvs = encapsulateColumns(item, false);
                        if (cvs != null)
                            mDb.insert(table, null, cvs);
                    }
                }
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.w(LOG_TAG, "insert favorlist: " + e);
            }
        } finally {
            // Always ends the transaction; if an exception skipped setTransactionSuccessful, all
            // writes roll back, yet the returned count still includes items processed before the
            // failure.
            mDb.endTransaction();
        }
        return user_digg_count;
    }
}
