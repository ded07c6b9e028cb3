package com.bytedance.lego.init;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bytedance.lego.init.config.TaskConfig;
import com.bytedance.lego.init.model.IInitTask;
import com.bytedance.lego.init.model.InitPeriod;
import com.bytedance.lego.init.model.InitTaskInfo;
import com.bytedance.lego.init.monitor.InitMonitor;
import com.bytedance.lego.init.util.InitLogger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks of TaskCollectorManager's table in dependency order, driven by the launch periods.
 * Each period P has two marker nodes: onPeriodStart(P) completes P_START, onPeriodEnd(P) waits (up
 * to the configured time-out) for every node P_END depends on, then completes P_END. A task starts
 * as soon as all its dependencies are complete, higher priority first: main-thread tasks on the main
 * thread, the others on a pool. Tasks of "main" whose process is not the main one are skipped.
 */
public class InitScheduler {
    private static final String TAG = "InitScheduler";

    private static TaskConfig sConfig;
    private static Map<String, InitTaskInfo> sTasks;
    private static final Set<String> sStarted = new HashSet<>();
    private static final Set<String> sDone = new HashSet<>();
    private static final Object sLock = new Object();
    private static final ExecutorService sPool = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void config(TaskConfig config) {
        sConfig = config;
    }

    /** Loads the task table; periods reported before this call are ignored. */
    public static void initTasks() {
        synchronized (sLock) {
            sTasks = TaskCollectorManager.getInitTaskIndexs();
            sStarted.clear();
            sDone.clear();
            TaskCollectorManager.getAllPeriodTaskInfo();
            TaskCollectorManager.getAllDelayTaskInfo();
            TaskCollectorManager.getAllFeedShowTaskInfo();
        }
        InitLogger.INSTANCE.d(TAG, "initTasks: " + sTasks.size() + " nodes");
    }

    public static void onPeriodStart(InitPeriod period) {
        if (sTasks == null) {
            return;
        }
        complete(period.name() + "_START");
        dispatch();
    }

    public static void onPeriodEnd(InitPeriod period) {
        if (sTasks == null) {
            return;
        }
        String end = period.name() + "_END";
        long deadline = SystemClock.uptimeMillis() + (sConfig != null ? sConfig.timeOut : 5000);
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        while (true) {
            InitTaskInfo next = null;
            synchronized (sLock) {
                if (sDone.containsAll(sTasks.get(end).dependencies)) {
                    break;
                }
                long left = deadline - SystemClock.uptimeMillis();
                if (left <= 0) {
                    InitLogger.INSTANCE.d(TAG, end + " timed out waiting for " + sTasks.get(end).dependencies);
                    break;
                }
                if (onMain) {
                    next = takeReady(true);
                }
                if (next == null) {
                    try {
                        sLock.wait(Math.min(left, 50));
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            if (next != null) {
                run(next);
                dispatch();
            }
        }
        complete(end);
        dispatch();
    }

    /** Starts every ready task: background ones on the pool, main-thread ones here or on the main looper. */
    private static void dispatch() {
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        while (true) {
            InitTaskInfo bg;
            InitTaskInfo main = null;
            synchronized (sLock) {
                bg = takeReady(false);
                if (bg == null && onMain) {
                    main = takeReady(true);
                }
                if (bg == null && main == null && !onMain && hasReady(true)) {
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatch();
                        }
                    });
                }
            }
            if (bg != null) {
                final InitTaskInfo task = bg;
                sPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        InitScheduler.run(task);
                        dispatch();
                    }
                });
            } else if (main != null) {
                run(main);
            } else {
                return;
            }
        }
    }

    /** The ready task of the given thread kind with the highest priority, marked started; null if none. */
    private static InitTaskInfo takeReady(boolean mainThread) {
        InitTaskInfo best = null;
        for (InitTaskInfo info : sTasks.values()) {
            if (isReady(info, mainThread) && (best == null || info.priority > best.priority)) {
                best = info;
            }
        }
        if (best != null) {
            sStarted.add(best.id);
        }
        return best;
    }

    private static boolean hasReady(boolean mainThread) {
        for (InitTaskInfo info : sTasks.values()) {
            if (isReady(info, mainThread)) {
                return true;
            }
        }
        return false;
    }

    /** A task of that thread kind, not started yet, whose dependencies are all complete. */
    private static boolean isReady(InitTaskInfo info, boolean mainThread) {
        return !info.isInternal() && info.mustRunInMainThread == mainThread && !sStarted.contains(info.id)
                && sDone.containsAll(info.dependencies);
    }

    private static void run(InitTaskInfo info) {
        long start = SystemClock.uptimeMillis();
        if (runsInThisProcess(info)) {
            try {
                IInitTask task = (IInitTask) Class.forName(info.className).getDeclaredConstructor().newInstance();
                task.run();
            } catch (ClassNotFoundException e) {
                InitLogger.INSTANCE.d(TAG, info.id + ": " + info.className + " is not in this build");
            } catch (Throwable t) {
                InitLogger.INSTANCE.e(TAG, info.id + " failed", t);
            }
            InitMonitor.INSTANCE.onTaskEnd(info.id, SystemClock.uptimeMillis() - start);
        }
        complete(info.id);
    }

    private static boolean runsInThisProcess(InitTaskInfo info) {
        if (!info.process.contains("main")) {
            return true;
        }
        return sConfig != null && sConfig.isMainProcess;
    }

    private static void complete(String id) {
        synchronized (sLock) {
            sStarted.add(id);
            sDone.add(id);
            sLock.notifyAll();
        }
    }
}
