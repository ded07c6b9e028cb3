/*
 * Stand-in for ALog (the agile logger): lines "time level/tag: message" are appended to shard
 * files "<start millis>.alog" in the config's folder. A shard is closed when it passes the shard
 * size (or on forceLogSharding); the oldest shards are deleted while the folder is over its limit.
 * Lines logged before init are kept and written once init runs.
 */
package com.ss.android.agilelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every piece of state here (the config, the open shard and its writer, the pending lines) is
 * guarded by sLock. println checks the level and the blocked tags before it takes the lock, then
 * either queues the line or writes it, flushing at WARN and above. A line is queued only when
 * there is no config and no cache callback. init must run before anything reaches disk: it writes
 * the queued lines, then drains any registered cache through println. That order matters, because
 * sConfig is already set by then, so the drained lines are written instead of being queued again.
 */
public class ALog {
    // android.util.Log's level values: TLog passes those to changeLevel/header/println and compares
    // them with sConfig.getLevel()
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    public interface OnForceLogShardingCompleteListener {
        void onForceLogShardingComplete();
    }

    public static volatile ALogConfig sConfig;
    private static volatile boolean sDebug;
    private static volatile int sLevel = VERBOSE;
    private static String sPackageClassName;
    private static final Object sLock = new Object();
    private static final List<String> sPending = new ArrayList<>();
    private static File sShard;
    private static Writer sWriter;
    private static final SimpleDateFormat sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void changeLevel(int level) {
        sLevel = level;
    }

    public static void setsPackageClassName(String name) {
        sPackageClassName = name;
    }

    public static boolean isInitSuccess() {
        return sConfig != null;
    }

    public static void init(ALogConfig config) {
        synchronized (sLock) {
            closeShardLocked();
            sConfig = config;
            sLevel = config.getLevel();
            new File(config.getLogDirPath()).mkdirs();
            for (String line : sPending) {
                writeLocked(line);
            }
            sPending.clear();
            flushLocked();
        }
        drainCache();
    }

    public static void v(String tag, String msg) { println(VERBOSE, tag, msg, (Throwable) null); }
    public static void d(String tag, String msg) { println(DEBUG, tag, msg, (Throwable) null); }
    public static void i(String tag, String msg) { println(INFO, tag, msg, (Throwable) null); }
    public static void w(String tag, String msg) { println(WARN, tag, msg, (Throwable) null); }
    public static void w(String tag, String msg, Throwable t) { println(WARN, tag, msg, t); }
    public static void w(String tag, Throwable t) { println(WARN, tag, null, t); }
    public static void e(String tag, String msg) { println(ERROR, tag, msg, (Throwable) null); }
    public static void e(String tag, String msg, Throwable t) { println(ERROR, tag, msg, t); }
    public static void e(String tag, Throwable t) { println(ERROR, tag, null, t); }

    private static final char[] LEVELS = {'V', 'D', 'I', 'W', 'E', 'A'};

    public static void println(int level, String tag, String msg, Throwable t) {
        if (level < sLevel || (tag != null && sBlackTags.contains(tag))) {
            return;
        }
        String text = msg == null ? "" : msg;
        if (t != null) {
            text = text + (text.isEmpty() ? "" : "\n") + Log.getStackTraceString(t);
        }
        if (sDebug) {
            Log.println(Math.max(Log.VERBOSE, Math.min(level, Log.ASSERT)), String.valueOf(tag), text);
        }
        String line;
        synchronized (sTime) {
            line = sTime.format(new Date()) + " " + LEVELS[Math.max(0, Math.min(level - VERBOSE, 5))] + "/" + tag + ": " + text + "\n";
        }
        synchronized (sLock) {
            if (sConfig == null) {
                // a registered log cache keeps the lines written before init itself
                if (sCacheCallback == null) {
                    sPending.add(line);
                }
                return;
            }
            writeLocked(line);
            if (level >= WARN) {
                flushLocked();
            }
        }
    }

    private static void writeLocked(String line) {
        try {
            if (sWriter == null) {
                File dir = new File(sConfig.getLogDirPath());
                dir.mkdirs();
                long now = System.currentTimeMillis();
                File f = new File(dir, now + ".alog");
                for (int n = 1; f.exists(); n++) {
                    f = new File(dir, now + "_" + n + ".alog");
                }
                sShard = f;
                sWriter = new FileWriter(f, true);
                trimLocked();
            }
            sWriter.write(line);
            if (sShard.length() >= sConfig.getPerSize()) {
                closeShardLocked();
            }
        } catch (IOException e) {
            Log.w("ALog", "write failed", e);
        }
    }

    private static void flushLocked() {
        try {
            if (sWriter != null) {
                sWriter.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static void closeShardLocked() {
        try {
            if (sWriter != null) {
                sWriter.close();
            }
        } catch (IOException ignored) {
        }
        sWriter = null;
        sShard = null;
    }

    /** Deletes the oldest shards (never the open one) while the folder is over its size limit. */
    private static void trimLocked() {
        File[] files = new File(sConfig.getLogDirPath()).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total <= sConfig.getMaxDirSize()) {
                break;
            }
            if (!f.equals(sShard)) {
                total -= f.length();
                f.delete();
            }
        }
    }

    public static void flush() {
        synchronized (sLock) {
            flushLocked();
        }
    }

    /** Closes the open shard, so the next line starts a new file. */
    public static void forceLogSharding() {
        synchronized (sLock) {
            closeShardLocked();
        }
    }

    public static void forceLogSharding(OnForceLogShardingCompleteListener listener) {
        forceLogSharding();
        if (listener != null) {
            listener.onForceLogShardingComplete();
        }
    }

    /** Paths of the shard files whose span [start name, last modified] meets [begin, end] (millis). */
    public static List<String> getALogFiles(long beginTime, long endTime) {
        List<String> out = new ArrayList<>();
        ALogConfig config = sConfig;
        File[] files = config == null ? null : new File(config.getLogDirPath()).listFiles();
        if (files == null) {
            return out;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".alog")) {
                continue;
            }
            long start;
            try {
                int cut = name.indexOf('_');
                start = Long.parseLong(name.substring(0, cut > 0 ? cut : name.length() - 5));
            } catch (NumberFormatException e) {
                continue;
            }
            if (start <= endTime && f.lastModified() >= beginTime) {
                out.add(f.getAbsolutePath());
            }
        }
        return out;
    }

    // ---- members TLog (com.bytedance.article.common.monitor) uses ----

    private static volatile ILogCacheCallback sCacheCallback;
    private static volatile java.util.Set<String> sBlackTags = java.util.Collections.emptySet();

    /** A host cache of the lines logged before init: written (and released) once init runs. */
    public static void setILogCacheCallback(ILogCacheCallback callback) {
        sCacheCallback = callback;
        if (isInitSuccess()) {
            drainCache();
        }
    }

    private static void drainCache() {
        ILogCacheCallback callback = sCacheCallback;
        if (callback == null) {
            return;
        }
        java.util.Queue<LogItem> items = callback.getCachedLog();
        if (items != null) {
            for (LogItem item : new ArrayList<>(items)) {
                if (item.mFormatType == com.ss.android.agilelogger.utils.FormatUtils.TYPE.STACKTRACE_STR
                        && item.mObj instanceof Throwable) {
                    println(item.mLevel, item.mTag, item.mObj2 == null ? "" : String.valueOf(item.mObj2), (Throwable) item.mObj);
                } else {
                    println(item.mLevel, item.mTag, item.mObj, item.mFormatType);
                }
            }
        }
        sCacheCallback = null;
        callback.notifyCacheLogConsumed();
        flush();
    }

    /** Lines of these tags are dropped. */
    public static void setBlackTagSet(java.util.Set<String> tags) {
        sBlackTags = tags == null ? java.util.Collections.<String>emptySet() : new java.util.HashSet<>(tags);
    }

    /** One value, formatted as its type says. */
    public static void println(int level, String tag, Object obj, com.ss.android.agilelogger.utils.FormatUtils.TYPE type) {
        println(level, tag, com.ss.android.agilelogger.utils.FormatUtils.format(type, obj), (Throwable) null);
    }

    public static void header(int level, String tag, String header) {
        println(level, tag, header, com.ss.android.agilelogger.utils.FormatUtils.TYPE.BORDER);
    }

    public static void json(int level, String tag, String json) {
        println(level, tag, json, com.ss.android.agilelogger.utils.FormatUtils.TYPE.JSON);
    }

    public static void bundle(int level, String tag, android.os.Bundle bundle) {
        println(level, tag, bundle, com.ss.android.agilelogger.utils.FormatUtils.TYPE.BUNDLE);
    }

    public static void intent(int level, String tag, android.content.Intent intent) {
        println(level, tag, intent, com.ss.android.agilelogger.utils.FormatUtils.TYPE.INTENT);
    }

    public static void throwable(int level, String tag, Throwable t) {
        println(level, tag, t, com.ss.android.agilelogger.utils.FormatUtils.TYPE.THROWABLE);
    }

    public static void thread(int level, String tag, Thread thread) {
        println(level, tag, thread, com.ss.android.agilelogger.utils.FormatUtils.TYPE.THREAD);
    }

    public static void statcktrace(int level, String tag, StackTraceElement[] elements) {
        println(level, tag, elements, com.ss.android.agilelogger.utils.FormatUtils.TYPE.STACKTRACE);
    }
}
