/*
 * Holds the process facts and limits that the init scheduler reads. InitScheduler uses
 * isMainProcess to decide whether tasks limited to the main process run, and uses timeOut as its
 * wait at each period end. Values are fixed once built, and only the Builder can create one.
 */
package com.bytedance.lego.init.config;

import android.content.Context;

/**
 * What the scheduler needs to know about the process it runs in.
 */
public class TaskConfig {
    public final Context context;
    public final boolean isMainProcess;
    public final String processName;
    public final boolean isDebug;
    /** Longest wait, in ms, for the tasks a period end needs. */
    public final long timeOut;

    private TaskConfig(Builder b) {
        context = b.context;
        isMainProcess = b.isMainProcess;
        processName = b.processName;
        isDebug = b.isDebug;
        timeOut = b.timeOut;
    }

    public static class Builder {
        private final Context context;
        private final boolean isMainProcess;
        private final String processName;
        private boolean isDebug;
        /**
         * Applies when setTimeOut is never called; the scheduler also falls back to 5000 when no
         * config is set.
         */
        private long timeOut = 5000;

        public Builder(Context context, boolean isMainProcess, String processName) {
            this.context = context;
            this.isMainProcess = isMainProcess;
            this.processName = processName;
        }

        public Builder isDebug(boolean debug) {
            isDebug = debug;
            return this;
        }

        public Builder setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public TaskConfig build() {
            return new TaskConfig(this);
        }
    }
}
