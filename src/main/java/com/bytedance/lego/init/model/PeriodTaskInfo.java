package com.bytedance.lego.init.model;

/**
 * A period task that a generated collector contributes: the task's class name and the period it belongs to.
 */
public class PeriodTaskInfo {
    public final String className;
    public final InitPeriod period;

    public PeriodTaskInfo(String className, InitPeriod period) {
        this.className = className;
        this.period = period;
    }
}
