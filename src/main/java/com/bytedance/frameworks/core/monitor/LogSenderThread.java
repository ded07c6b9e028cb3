/*
 * Runs a background loop that moves queued log items into the monitor database one at a time, asks
 * MonitorLog to refill the queue, and batches stored rows into a JSON payload to send when a
 * row-count or time threshold is passed. After each send attempt it calls every registered
 * inactive-monitor hook. The pending queue is shared with its producer and guarded by locking on
 * the list itself. A shared AtomicBoolean stops the loop. When a pass finds the queue empty, the
 * thread waits on mLock for up to 15 seconds, and sendHeartbeat can cut that wait short.
 */
package com.bytedance.frameworks.core.monitor;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class LogSenderThread extends Thread {
    private static final String TAG = "logSenderThred";
    /**
     * Timeout in milliseconds for the idle wait in run, used only when a pass found nothing to
     * insert.
     */
    private static final int WAIT_INTERVAL = 15000;
    /**
     * A copy-on-write list lets run iterate the hooks while other threads register or unregister
     * them, without a ConcurrentModificationException.
     */
    private static List<IInactiveMonitor> sAllInactiveMonitor = new CopyOnWriteArrayList<>();

    public interface IInactiveMonitor {
        void handleEvent();
    }

    private JSONObject mHeaderInfo;
    private MonitorLog mMonLog;
    /**
     * Shared stop signal owned by the creator; once it reads true, run exits at its next check.
     */
    private final AtomicBoolean mFlag;
    private Context mContext;
    /**
     * Shared with the producer; every access here is synchronized on the list object.
     */
    private LinkedList<LogItem> mPendingQueue;
    private final Object mLock = new Object();
    /**
     * Starts at 0, so the first pack check is always past the interval and the first pass packs.
     */
    private long mLastPackTime = 0;
    /**
     * Seconds between time-triggered packs; mReportCount is the stored-row count that forces an
     * earlier pack.
     */
    private int mInterval = 120;
    private int mReportCount = 100;

    public LogSenderThread(Context context, LinkedList<LogItem> pendingQueue, MonitorLog monlog, AtomicBoolean flag) {
        mContext = context;
        mPendingQueue = pendingQueue;
        mMonLog = monlog;
        mFlag = flag;
    }

    /**
     * Returns true only when an item was taken and handed to the database, so run skips its wait
     * and loops again. Returns false for an empty queue, a null item or a null mMonLog.
     */
    private boolean processPendingQueue() {
        LogItem item;
        synchronized (mPendingQueue) {
            if (mPendingQueue.isEmpty()) {
                return false;
            }
            // Only the poll is done under the queue lock; the database insert happens outside it
            // so producers are not blocked by disk I/O.
            item = mPendingQueue.poll();
        }
        if (item != null && mMonLog != null) {
            try {
                mMonLog.getMonitorDBHelper().insertMonitorLog(item.type, item.value);
            } catch (Exception e) {
            }
        } else {
            return false;
        }
        return true;
    }

    public static void registerInactiveMonitor(IInactiveMonitor monitor) {
        // Duplicates, as judged by equals, are not added twice.
        if (!sAllInactiveMonitor.contains(monitor)) {
            sAllInactiveMonitor.add(monitor);
        }
    }

    public static void unregisterInavtiveMonitor(IInactiveMonitor monitor) {
        if (sAllInactiveMonitor.contains(monitor)) {
            sAllInactiveMonitor.remove(monitor);
        }
    }

    @Override
    public void run() {
        while (!isStop()) {
            // 处理待写入队列，将一条记录写入数据库
            boolean ret = processPendingQueue();
            // 如果event map中有数据，先把它们取出，放到pending queue中并且tmp map中去
            mMonLog.handleLogToQueue(); // 这个要在send之前执行

            // Re-checked after handleLogToQueue so a stop raised during that call skips the send
            // and the hooks.
            if (!isStop()){
                // 再组包发送数据库中所有的数据
                packAndSendLog();
                // 统一处理监听退出事件
                if (sAllInactiveMonitor != null && !sAllInactiveMonitor.isEmpty()) {
                    for (IInactiveMonitor monitor : sAllInactiveMonitor) {
                        monitor.handleEvent();
                    }
                }
            }else {
                break;
            }
            // 如果数据没处理完，一直循环；否则等待下一次唤醒或超时
            if (!ret) {
                // Reached only when nothing was inserted; a notify from sendHeartbeat or the
                // timeout resumes the loop.
                synchronized (mLock) {
                    try {
                        mLock.wait(WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Thread wait failed :" + e.toString());
                    }
                }
            }
        }
    }

    private void packAndSendLog() {
        long curTime = System.currentTimeMillis();
        MonitorDBHelper monitorDBHelper = mMonLog.getMonitorDBHelper();
        // With the defaults, this packs when more than 100 rows are stored, or when at least 121
        // seconds have passed. For example, 120999 ms divides to 120, which is not greater than
        // 120.
        if (monitorDBHelper.getEventCount(null) > mReportCount || ((curTime - mLastPackTime) / 1000 > mInterval)) {
            JSONObject object = new JSONObject();
            long maxId = monitorDBHelper.pollAllLog(object, 100);
            // A result of -1 means no database or no rows; mLastPackTime stays unchanged, so the
            // next pass checks again.
            if (maxId < 0) return;
            // Set before sending, so a failed send still waits a full interval unless the row
            // count forces a pack.
            mLastPackTime = curTime;
            if (object.length() > 0) {
                try {
                    if (mHeaderInfo != null)
                        object.put("header", mHeaderInfo);
                    if (MonitorLogSender.send(object.toString())) {
                        // Rows up to maxId are removed only after a successful send, so unsent
                        // rows are kept for a later pass.
                        monitorDBHelper.deleteLog(maxId, true);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "json resolve failed:" + Log.getStackTraceString(e));
                }
            }
        }
    }

    /** @noinspection UnusedDeclaration*/
    void sendHeartbeat() {
        // wake up waiting thread
        synchronized (mLock) {
            // Wakes the run thread if it is waiting on mLock.
            mLock.notify();
        }
    }

    /**
     * Non-positive values are ignored and the previous interval is kept.
     */
    public void setReportInterval(int sec) {
        if (sec <= 0)
            return;
        mInterval = sec;
    }

    public void setHeaderInfo(JSONObject header) {
        if (header == null || header.length() <= 0) return;
        mHeaderInfo = header;
    }

    public void setReportCount(int count) {
        if (count <= 0) return;
        mReportCount = count;
    }

    private boolean isStop() {
        return mFlag.get();
    }
}
