package com.bytedance.lego.init.model;

/**
 * A delay task that a generated collector contributes: the task's class name and the period it belongs to.
 */
public class DelayTaskInfo {
    public final String className;
    public final InitPeriod period;

    public DelayTaskInfo(String className, InitPeriod period) {
        this.className = className;
        this.period = period;
    }
}
