/*
 * Immutable settings snapshot: callers chain the Builder's setters, then call build, which copies
 * each field into package-private finals that same-package classes read directly; unset fields
 * stay null or zero.
 */
package com.bytedance.frameworks.core.event;

import java.util.List;

/**
 * Settings of the event library, read by EventLib (log handler: type, channels, retry, expiry) and
 * by EventQueue (batch size and report period). Times are in milliseconds; 0 means "use the log
 * handler's default" for the retry and expiry values.
 */
public final class Config {
    final String logType;
    final List<String> reportChannels;
    final int reportMaxCount;
    final int reportMaxRetryCount;
    final long reportRetryInterval;
    final long reportDuration;
    final long logExpireTime;

    /**
     * Private, so build is the only way to get a Config; each value is copied once and cannot
     * change afterward.
     */
    private Config(Builder b) {
        logType = b.logType;
        reportChannels = b.reportChannels;
        reportMaxCount = b.reportMaxCount;
        reportMaxRetryCount = b.reportMaxRetryCount;
        reportRetryInterval = b.reportRetryInterval;
        reportDuration = b.reportDuration;
        logExpireTime = b.logExpireTime;
    }

    /**
     * Setters return the builder itself, so calls chain; a setter may be called repeatedly and the
     * last value wins.
     */
    public static final class Builder {
        private String logType;
        private List<String> reportChannels;
        private int reportMaxCount;
        private int reportMaxRetryCount;
        private long reportRetryInterval;
        private long reportDuration;
        private long logExpireTime;

        public Builder setLogType(String logType) {
            this.logType = logType;
            return this;
        }

        /**
         * The list is kept by reference, not copied, so later changes to the caller's list show in
         * every Config built from it.
         */
        public Builder setReportChannels(List<String> reportChannels) {
            this.reportChannels = reportChannels;
            return this;
        }

        public Builder setReportMaxCount(int reportMaxCount) {
            this.reportMaxCount = reportMaxCount;
            return this;
        }

        public Builder setReportMaxRetryCount(int reportMaxRetryCount) {
            this.reportMaxRetryCount = reportMaxRetryCount;
            return this;
        }

        public Builder setReportRetryInterval(long reportRetryInterval) {
            this.reportRetryInterval = reportRetryInterval;
            return this;
        }

        public Builder setReportDuration(long reportDuration) {
            this.reportDuration = reportDuration;
            return this;
        }

        public Builder setLogExpireTime(long logExpireTime) {
            this.logExpireTime = logExpireTime;
            return this;
        }

        /**
         * Each call makes a fresh Config from the current values, so one builder can produce
         * several differing configs.
         */
        public Config build() {
            return new Config(this);
        }
    }
}
