/*
 * Runs a background thread that moves events from an in-memory queue into the database, then
 * batches stored events by screen into JSON and hands the bytes to the log handler. Other threads
 * call enqueue, which adds under the mPendingQueue monitor and wakes the loop through awaken. Each
 * pass of run stores one pending event, then scans and maybe reports, then waits on mLock for the
 * report interval unless more pending events remain. The shared AtomicBoolean stop flag is checked
 * before and after each step, and quit wakes the loop and closes the database.
 */
package com.bytedance.frameworks.core.event;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventQueue extends Thread {

    /**
     * Once 1000 events are held, enqueue drops the oldest before adding a new one.
     */
    private static final long MAX_QUEUE_SIZE = 1000; // 内存缓存事件最大数量
    /**
     * 30 min = 1,800,000 ms between runs of cleanScreenAndEvent.
     */
    private static final long CLEAN_LOG_INTERVAL = 30 * 60 * 1000L; // 清理屏幕和事件的间隔时间  半小时
    /**
     * 7 days = 604,800,000 ms, passed to cleanExpireEvent.
     */
    private static final long EVENT_EXPIRE_TIME = 7 * 24 * 60 * 60 * 1000L; // 事件过期时间 一周
    /**
     * Monitor that the run loop waits on and awaken notifies; it is separate from the
     * mPendingQueue monitor that guards the queue itself.
     */
    private final Object mLock = new Object();
    private final Context mContext;
    /**
     * Starting at 0 makes the first scan always run cleanup, since now minus 0 is far above 30
     * minutes.
     */
    private long mLastCleanTime = 0;
    /**
     * Starting at 0 makes the first scan with a header report at once, because the elapsed-time
     * test cannot hold.
     */
    private long mLastReportTime;
    /**
     * Timeout for the wait in run; it is refreshed from config on each scan that gets past the
     * header check.
     */
    private long mScanLogInterval;
    private final AtomicBoolean mStopFlag;
    private final LinkedList<Event> mPendingQueue;
    private final EventDBHelper mDbHelper;

    /**
     * Only scanAndSendEvent reads or writes this list, on the queue thread.
     */
    private LinkedList<JSONObject> mLeftEventJson = new LinkedList<>();//header缺失时保存日志的LinkedList

    EventQueue(Context context, AtomicBoolean stopFlag) {
        super("EventQueue");
        mContext = context.getApplicationContext();
        mPendingQueue = new LinkedList<>();
        mStopFlag = stopFlag;
        mDbHelper = EventDBHelper.getInstance(mContext);
        mScanLogInterval = EventLib.getConfig().reportDuration;
    }

    // 清理过期的屏幕和事件
    private void cleanScreenAndEvent() {
        if (isStop()) {
            return;
        }

        EventLib.log("EventQueue cleanScreenAndEvent");

        // 删除过期事件
        mDbHelper.cleanExpireEvent(EVENT_EXPIRE_TIME);
        // Setting min_id to each returned screen's id is what moves the loop forward; -1 starts
        // the walk and a null screen ends it.
        long min_id = -1;
        while (true) {
            EventDBHelper.ScreenModel sm = mDbHelper.getScreenByMinId(min_id);
            if (sm == null) {
                break;
            }

            min_id = sm.id;
            // This runs after expired events are deleted, so screens that expiry has just emptied
            // are removed in the same pass.
            if (!sm.valid() || !mDbHelper.hasEvent(sm.screen_id, sm.session_id)) {
                // 删除无事件的screen， 不完整的screen数据
                mDbHelper.deleteScreen(min_id);
                EventLib.log("EventQueue deleteScreen id = " + min_id);
            }
        }
    }

    // 从内存队列中取出数据放入数据库
    private boolean processPendingQueue() {

        if (isStop()) {
            return false;
        }

        EventLib.log("EventQueue processPendingQueue");

        // Only one event is taken per call; the returned flag tells run whether to loop again
        // without waiting.
        Event event = null;
        boolean next = false;
        synchronized (mPendingQueue) {
            // The flag is checked again because it may have been set while this thread waited for
            // the monitor.
            if (isStop()) {
                return false;
            }

            if (!mPendingQueue.isEmpty()) {
                // 取出第一个待处理事件
                event = mPendingQueue.poll();
            }

            // Computed under the lock so it matches the queue state right after the poll.
            next = !mPendingQueue.isEmpty();
        }

        if (event != null) {
            // For a leave event the stored screen row gets the leave time before the event is
            // inserted; failures of that update are swallowed so the event is still stored.
            if ("leave".equals(event.event_name)) {
                // 若退出事件, 取出对应screenrecord离开时间会被更新
                if (event.screenRecord != null && event.screenRecord.leave_time > 0) {
                    try {
                        ScreenRecord sr = event.screenRecord;
                        mDbHelper.updateScreen(sr.screen_id, sr.session_id, sr);
                    } catch (Exception e) {
                    }
                }

            }

            // 存储事件数据
            try {
                // The database work runs outside the queue lock, so callers of enqueue are not
                // held up by storage.
                long id = mDbHelper.insertEvent(event);
                if (EventLib.debug()) {
                    EventLib.log("insert event completed, id = " + id + ", event = " + event);
                }
                if (id >= Long.MAX_VALUE) {
                    mDbHelper.recreateTableEvent();
                }
            } catch (SQLiteFullException e) {
                if (EventLib.debug()) {
                    EventLib.log("insert event catch SQLiteFullException, recreateTableEvent");
                }
                // The event that hit the full disk is not retried; the event table is recreated
                // instead.
                mDbHelper.recreateTableEvent();
            }
        }
        return next;
    }

    // 从数据库中取出数据传给上传模块
    private boolean scanAndSendEvent() {

        if (isStop()) {
            return false;
        }

        if (EventLib.debug()) {
            EventLib.log("EventQueue scanAndSendEvent");
        }

        // 清除过期屏幕和事件
        if (System.currentTimeMillis() - mLastCleanTime > CLEAN_LOG_INTERVAL) {
            cleanScreenAndEvent();
            mLastCleanTime = System.currentTimeMillis();
        }

        // 事件统计
        long eventCount = mDbHelper.getEventCount(null);
        if (EventLib.debug()) {
            EventLib.log("EventQueue event count = " + eventCount);
        }

        // Events stay in the database until a header is available.
        if (EventLib.getHeader() == null) {
            // Like every other exit of this method it returns false, so whether run skips its wait
            // depends only on the pending queue.
            return false;
        }

        // 判断本次是否需要上报
        Config config = EventLib.getConfig();
        mScanLogInterval = config.reportDuration;
        int max_single_upload_event_count = config.reportMaxCount;
        // It reports when either limit is reached. With reportMaxCount 50 and reportDuration 60000
        // ms, 20 stored events and 30 s since the last report means skip, while 50 events or 61 s
        // means send. The timestamp is reset before the batch is built.
        if (eventCount < max_single_upload_event_count &&
                (System.currentTimeMillis() - mLastReportTime) < config.reportDuration) {
            // 不发送数据
            return false;
        } else {
            mLastReportTime = System.currentTimeMillis();
        }

        long min_id = -1;
        JSONArray screen_list = new JSONArray();

        // 遍历所有屏幕获取所有事件
        while (true) {
            EventDBHelper.ScreenModel sm = mDbHelper.getScreenByMinId(min_id);
            if (sm == null) {
                break;
            }

            min_id = sm.id;
            if (!sm.valid()) {
                continue;
            }

            // 获取某个屏幕的记录
            JSONObject json;
            try {
                json = new JSONObject(sm.value);
            } catch (JSONException e) {
                // 异常屏幕跳过处理
                continue;
            }

            JSONArray events = new JSONArray();
            // This fills events for this screen and session, at most reportMaxCount of them, and
            // returns the highest id taken; a negative result skips the screen.
            long max_id = mDbHelper.getEvents(events, sm.screen_id, sm.session_id, max_single_upload_event_count);
            if (max_id < 0) {
                continue;
            }

            // The events are attached under "events" to the screen's stored JSON.
            Utils.putJsonObject(json, "events", events);
            screen_list.put(json);

            // 删除已取出的事件；该屏幕仍有事件时再处理一次
            int deleteCount = mDbHelper.deleteEvents(max_id, sm.screen_id, sm.session_id);
            if (EventLib.debug()) {
                EventLib.log("EventQueue send success, screen_id = " + min_id + ", deleteCount = " + deleteCount);
            }

            if (mDbHelper.hasEvent(sm.screen_id, sm.session_id)) {
                // Stepping min_id back lets the next lookup return this screen again, so a screen
                // holding more events than the per-call limit is drained in several chunks.
                min_id -= 1;
            }
        }

        JSONObject obj = new JSONObject();

        if (screen_list.length() > 0) {
            Utils.putJsonObject(obj, "screen_list", screen_list);
            // These events are already deleted from the database. If the header is gone by now they
            // are held only in this list, and they are sent ahead of the current batch once it returns.
            if (EventLib.getHeader() == null) {
                mLeftEventJson.add(obj);
            } else {
                // Held batches are enqueued first, in the order they were saved, then the list is
                // cleared.
                if (!mLeftEventJson.isEmpty()) {
                    for (JSONObject leftObj: mLeftEventJson){
                        leftObj = insertHeader1(leftObj);
                        byte[] bytes = Utils.safeGetBytes(leftObj.toString());
                        EventLib.getLogHandler().enqueue(bytes);
                    }
                    mLeftEventJson.clear();
                }
                obj = insertHeader1(obj);
                byte[] bytes = Utils.safeGetBytes(obj.toString());
                EventLib.getLogHandler().enqueue(bytes);
            }
        }
        return false;
    }

    /**
     * This reads the shared header from EventLib. Only when the session id is zero or more does it
     * put session_id, as a string, into that header and attach it to msg; with a negative id msg
     * comes back with no header. Exceptions are printed and msg is returned as it stands.
     */
    private JSONObject insertHeader1(JSONObject msg) {
        if (msg == null) {
            return null;
        }
        JSONObject header = null;
        try {
            header = EventLib.getHeader();
            long sessionId = EventLib.getSessionId();
            if (sessionId >= 0) {
                if (header == null) {
                    header = new JSONObject();
                }
                header.put("session_id", String.valueOf(sessionId));

                if (header != null && header.length() > 0) {
                    msg.put("header", header);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * This builds a header from the common params plus the session id and skips entries whose key
     * or value is empty. If no params remain, msg is returned without a header.
     */
    private JSONObject insertHeader(JSONObject msg) {
        if (msg == null) {
            return null;
        }

        try {
            Map<String, String> commonParams = EventLib.getCommonParams();
            long sessionId = EventLib.getSessionId();
            if (sessionId >= 0) {
                if (commonParams == null) {
                    commonParams = new HashMap<>();
                }
                commonParams.put("session_id", String.valueOf(sessionId));
            }

            if (commonParams == null || commonParams.isEmpty()) {
                return msg;
            }

            JSONObject header = new JSONObject();
            for (String key : commonParams.keySet()) {
                String value = commonParams.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    header.put(key, value);
                }
            }
            msg.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public void run() {
        EventLib.log("EventQueue start");

        while (!isStop()) {
            if (EventLib.debug()) {
                EventLib.log("EventQueue repeat");
            }

            boolean next = processPendingQueue();
            if (isStop()) {
                break;
            }

            // Scanning comes first so it runs on every pass; written as next ||
            // scanAndSendEvent(), it would be skipped whenever pending events remain.
            next = scanAndSendEvent() || next;
            if (isStop()) {
                break;
            }

            // Pending events left over means the loop goes straight back without waiting.
            if (next) {
                continue;
            }
            synchronized (mLock) {
                EventLib.log("EventQueue wait: " + mScanLogInterval);
                try {
                    // The wait ends after mScanLogInterval ms or sooner on awaken. An interrupt is
                    // ignored and the loop rechecks the stop flag.
                    mLock.wait(mScanLogInterval);
                } catch (InterruptedException e) {
                }
            }
        }

        EventLib.log("EventQueue quit");
    }

    private boolean isStop() {
        return mStopFlag.get();
    }

    // 被其他线程调用
    boolean enqueue(Event event) {
        // Returns false for a null event or once stopped.
        if (!isStop() && event != null) {
            synchronized (mPendingQueue) {
                if (isStop()) {
                    return false;
                }
                // A full queue keeps its size: with 1000 held, the head is removed and the new
                // event is added, leaving 1000.
                if (mPendingQueue.size() >= MAX_QUEUE_SIZE) {
                    mPendingQueue.poll();
                }
                boolean enqueue = mPendingQueue.add(event);
                // This is called while the mPendingQueue lock is still held, so the mLock monitor
                // is taken inside it.
                awaken();
                return enqueue;
            }
        } else {
            return false;
        }
    }

    void awaken() {
        synchronized (mLock) {
            // Only the queue thread waits on mLock, so a single notify is enough to wake it.
            mLock.notify();
        }
        EventLib.log("EventQueue awaken");
    }

    void quit() {
        // The loop is woken so it can recheck the stop flag without sitting out the interval; the
        // database is closed after that.
        awaken();
        mDbHelper.closeDatabase();
    }
}
