package com.bytedance.frameworks.core.monitor;

/** One monitor log waiting to be written: its type ("count", "timer", "store" or a data type) and JSON value. */
public class LogItem {
    public final String type;
    public final String value;

    public LogItem(String type, String value) {
        this.type = type;
        this.value = value;
    }
}
