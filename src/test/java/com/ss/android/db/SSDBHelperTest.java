/*
 * Tests SSDBHelper through AppDBHelper, a subclass backed by a real SQLite file built from the
 * helper's CREATE strings plus one article table. It covers follow-status rows, v2 and v3 item
 * actions, per-session impressions and favourite insertion. Saves that go through the helper's op
 * thread become visible only after drain runs that thread's looper, so each async save is followed
 * by drain before any read.
 */
package com.ss.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.android.model.ImpressionSaveData;
import com.ss.android.model.ItemActionV2;
import com.ss.android.model.ItemActionV3;
import com.ss.android.model.ItemIdInfo;
import com.ss.android.model.ItemType;
import com.ss.android.model.SpipeItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSDBHelperTest {

    /** The subclass an app writes: opens a database made from the helper's CREATE strings, one item table. */
    static class AppDBHelper extends SSDBHelper {
        /**
         * The same table name is used by the CREATE statement and by the item model, so both refer
         * to one table.
         */
        static final String ITEMS = "article";

        AppDBHelper(Context context) {
            super(context);
        }

        @Override
        protected SQLiteDatabase openDb(Context context) {
            return new SQLiteOpenHelper(context, "ss_test.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(createTableFollow);
                    db.execSQL(createTableItemAction);
                    db.execSQL(createItemActionIndex);
                    db.execSQL(createTableItemActionV3);
                    db.execSQL(createTableImpression);
                    // This table has the columns that encapsulateColumns writes and that the
                    // favourite insertion below relies on.
                    db.execSQL("CREATE TABLE " + ITEMS + " (item_id INTEGER, group_item_id INTEGER, tag VARCHAR,"
                            + " digg_count INTEGER, bury_count INTEGER, comment_count INTEGER, repin_count INTEGER,"
                            + " stats_timestamp INTEGER, user_digg INTEGER, user_bury INTEGER, user_repin INTEGER,"
                            + " user_repin_time INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int o, int n) {
                }
            }.getWritableDatabase();
        }

        @Override
        protected ItemModel<SpipeItem> getItemModel(ItemType type) {
            return new ItemModel<SpipeItem>() {
                // The model points the helper at the article table; it lists no columns, extracts
                // no items, and turns off dislike support and tags in the key.
                public String getTable() { return ITEMS; }
                public String[] getColumns() { return new String[0]; }
                public SpipeItem extractItem(Cursor cursor) { return null; }
                public boolean supportDislike() { return false; }
                public boolean getUseTagInKey() { return false; }
            };
        }

        @Override
        protected ContentValues encapsulateColumns(SpipeItem item, boolean filterEmpty) {
            ContentValues cv = new ContentValues();
            cv.put("item_id", item.mGroupId);
            cv.put("group_item_id", item.mItemId);
            // Booleans are stored as 1 or 0.
            cv.put("user_repin", item.mUserRepin ? 1 : 0);
            cv.put("user_repin_time", item.mUserRepinTime);
            return cv;
        }

        void drain() {
            // Idling the op thread's looper runs all of its queued database work on the spot.
            shadowOf(mOpThread.getLooper()).idle();
        }
    }

    @Test
    public void storesAndReadsFollowActionAndImpressionRows() throws Exception {
        AppDBHelper db = new AppDBHelper(RuntimeEnvironment.getApplication());

        // follow rows: inserted on follow, updated on unfollow, default when absent
        assertTrue(db.updateFollowByDid("did-1", 42, true));
        assertTrue(db.queryFollowingStatusByDid("did-1", 42, false));
        // Unfollow updates the same row; the query then returns false even though its default is
        // true, which shows the row was read.
        db.updateFollowByDid("did-1", 42, false);
        assertFalse(db.queryFollowingStatusByDid("did-1", 42, true));
        assertTrue(db.updateFollowByUserId(7, 42, true));
        assertTrue(db.queryFollowingStatusByUid(7, 42, false));
        // There is no row for user 7 and id 99, so the passed default true comes back.
        assertTrue(db.queryFollowingStatusByUid(7, 99, true));
        // An empty device id is rejected and returns false.
        assertFalse(db.updateFollowByDid("", 42, true));

        // v2 actions go through the op thread; a repeated action keeps one row with the newer time
        SpipeItem item = new SpipeItem(ItemType.ARTICLE, 1001, 2002, 3);
        item.mUserDigg = true;
        item.mDiggCount = 5;
        db.saveItemAction(1, 1000, item);
        // Action 1 is saved twice at 1000 and 3000, leaving one row with 3000; action 4 at 2000
        // gets its own row.
        db.saveItemAction(1, 3000, item);
        db.saveItemAction(4, 2000, item);
        db.drain();
        List<ItemActionV2> pending = db.getPendingActionsV2(0, 10);
        assertEquals(2, pending.size());
        // Action 4 (time 2000) comes before action 1 (time 3000), which matches ascending time,
        // even though action 1 was saved first.
        assertEquals(4, pending.get(0).action);
        assertEquals(1, pending.get(1).action);
        assertEquals(3000, pending.get(1).timestamp);
        assertEquals(new ItemIdInfo(1001, 2002, 3), pending.get(1).id_info);
        // Confirming removes only that action, so one pending action remains.
        db.confirmPendingActionsV2(Collections.singletonList(pending.get(1)));
        assertEquals(1, db.getPendingActionsV2(0, 10).size());

        // v3 actions: stored with extra data, confirmed away
        ItemActionV3 v3 = new ItemActionV3("dislike", new ItemIdInfo(1001, 2002, 3), 1, 5000, "{\"r\":1}");
        db.saveItemActionV3(v3);
        db.drain();
        List<ItemActionV3> v3s = db.getPendingActionsV3(0, 10);
        assertEquals(1, v3s.size());
        assertEquals("{\"r\":1}", v3s.get(0).extra);
        // Confirmation also runs on the op thread, hence the second drain before the check.
        db.confirmItemActionV3(v3s.get(0));
        db.drain();
        assertTrue(db.getPendingActionsV3(0, 10).isEmpty());

        // impressions: saved async per session, read back and cleared
        ImpressionSaveData imp = new ImpressionSaveData();
        imp.key_name = "feed";
        imp.list_type = 1;
        imp.session_id = 9;
        imp.impression_array = new JSONArray("[{\"id\":1},{\"id\":2}]");
        List<ImpressionSaveData> save = new ArrayList<>();
        save.add(imp);
        db.saveImpressionDataAsync(save);
        db.drain();
        List<ImpressionSaveData> read = new ArrayList<>();
        // Reads the impressions of session 9 and clears them, so the second read finds nothing.
        db.getAndClearImpressionList(9, read);
        assertEquals(1, read.size());
        assertEquals(2, read.get(0).impression_array.length());
        read.clear();
        db.getAndClearImpressionList(9, read);
        assertTrue(read.isEmpty());

        // favourites: unknown items inserted and counted, known repinned ones not counted again
        SpipeItem fav = new SpipeItem(ItemType.ARTICLE, 3001, 0, 0);
        fav.mUserRepinTime = 10;
        // insertFavorList returns how many items it inserted: 1 the first time, 0 once the same
        // repinned item is already stored.
        assertEquals(1, db.insertFavorList(db.getItemModel(ItemType.ARTICLE), Collections.singletonList(fav)));
        assertEquals(0, db.insertFavorList(db.getItemModel(ItemType.ARTICLE), Collections.singletonList(fav)));
        db.closeDatabase();
    }
}
