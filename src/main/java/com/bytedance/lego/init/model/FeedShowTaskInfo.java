package com.bytedance.lego.init.model;

/**
 * A feedshow task that a generated collector contributes: the task's class name and the period it belongs to.
 */
public class FeedShowTaskInfo {
    public final String className;
    public final InitPeriod period;

    public FeedShowTaskInfo(String className, InitPeriod period) {
        this.className = className;
        this.period = period;
    }
}
