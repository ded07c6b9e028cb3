package com.ss.android.model;

/** A pending user action named by a string, on a target of a given type, with extra data. */
public class ItemActionV3 {
    public final String action;
    public final ItemIdInfo id_info;
    public final int type;
    public final long timestamp;
    public final String extra;

    public ItemActionV3(String action, ItemIdInfo idInfo, int type, long timestamp, String extra) {
        this.action = action;
        this.id_info = idInfo;
        this.type = type;
        this.timestamp = timestamp;
        this.extra = extra;
    }
}
