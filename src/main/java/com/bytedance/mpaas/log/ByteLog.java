/*
 * A level-filtered logging facade. It joins variable arguments into one message and forwards it to
 * the IALogService fetched from the registry when the class loads. Each of d, i, w and e checks
 * the threshold, builds the text in a pooled LogItem, sends it if the service exists, then
 * recycles the item. A trailing Throwable is appended as a stack trace. The threshold starts at
 * DEBUG, so every level passes until setLogLevel raises it; NO_LOG silences all of them.
 */
package com.bytedance.mpaas.log;

import android.support.annotation.IntDef;
import android.util.Log;

import com.bytedance.mpaas.alog.IALogService;
import com.bytedance.news.common.service.manager.ServiceManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class ByteLog {

    // log level
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    //如果要关闭日志，则可以配置 >ERROR
    public static final int NO_LOG = 4;

    /**
     * Looked up once at class load; if no service is registered then, messages are still built but
     * dropped.
     */
    static IALogService sIALogService = ServiceManager.getService(IALogService.class);

    @IntDef(flag = false, value = {DEBUG, INFO, WARNING, ERROR, NO_LOG})
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface LogLevel {
    }

    //貌似就配置了个门限值
    private static int sLogLevel = DEBUG;

    public static void d(String TAG, Object... content) {
        if (!enableLog(DEBUG)) {
            return;
        }
        LogItem logItem = buildMsg(content);
        String message = logItem.mStringBuilder.toString();
        if (sIALogService != null) {
            sIALogService.logD(TAG, message);
        }
        logItem.recycle();
    }

    public static void i(String TAG, Object... content) {
        if (!enableLog(INFO)) {
            return;
        }
        LogItem logItem = buildMsg(content);
        String message = logItem.mStringBuilder.toString();
        if (sIALogService != null) {
            sIALogService.logI(TAG, message);
        }
        logItem.recycle();
    }

    public static void w(String TAG, Object... content) {
        if (!enableLog(WARNING)) {
            return;
        }
        LogItem logItem = buildMsg(content);
        String message = logItem.mStringBuilder.toString();
        if (sIALogService != null) {
            sIALogService.logW(TAG, message);
        }
        logItem.recycle();
    }

    public static void e(String TAG, Object... content) {
        if (!enableLog(ERROR)) {
            return;
        }
        LogItem logItem = buildMsg(content);
        String message = logItem.mStringBuilder.toString();
        if (sIALogService != null) {
            sIALogService.logE(TAG, message);
        }
        logItem.recycle();
    }

    private static LogItem buildMsg(Object... content) {
        LogItem logItem = LogItem.obtain();
        int length = content.length;
        // Only the last argument is treated as a Throwable. For example, d(T, "a", 1, ex) produces
        // "a 1 ", a newline, and then the stack trace of ex.
        if (length > 0 && content[content.length - 1] instanceof Throwable) {
            logItem.mThrowable = (Throwable) content[content.length - 1];
            for (int i = 0; i < length - 1; i++) {
                logItem.mStringBuilder.append(content[i]).append(" ");
            }
            logItem.mStringBuilder.append("\n").append(Log.getStackTraceString(logItem.mThrowable));
        } else {
            for (int i = 0; i < length; i++) {
                logItem.mStringBuilder.append(content[i]).append(" ");
            }
        }
        return logItem;
    }

    //设置 log打印级别
    static void setLogLevel(@LogLevel int logLevel) {
        sLogLevel = logLevel;
    }

    //日志打印，与配置进行对比判断
    static boolean enableLog(int level) {
        // Example: with sLogLevel at WARNING (2), d (0) and i (1) are dropped while w (2) and e
        // (3) pass; NO_LOG (4) is above every level.
        return level >= sLogLevel;
    }

    // Optimize log pool
    static class LogItem {
        private static int MAX_POOL_SIZE = 16;
        private static final Object lockObject = new Object();
        final StringBuilder mStringBuilder;
        Throwable mThrowable;
        LogItem next;
        int size;
        static LogItem SPool;

        private LogItem() {
            mStringBuilder = new StringBuilder(32);
            size = 0;
        }

        /**
         * Takes the head of the linked free list under the lock, or allocates a new item when the
         * list is empty.
         */
        static LogItem obtain() {
            LogItem logItem = null;
            synchronized (lockObject) {
                if (SPool != null) {
                    logItem = SPool;
                    SPool = logItem.next;
                    logItem.next = null;
                }
            }

            if (logItem == null) {
                return new LogItem();
            }
            return logItem;
        }

        void recycle() {
            // Clearing the text and the throwable before pooling keeps one message's content out
            // of the next.
            mStringBuilder.delete(0, mStringBuilder.length());
            mThrowable = null;
            synchronized (lockObject) {
                if (size < MAX_POOL_SIZE) {
                    next = SPool;
                    SPool = this;
                    size++;
                }
            }
        }
    }
}
