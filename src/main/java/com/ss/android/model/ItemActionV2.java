package com.ss.android.model;

/** A pending user action (digg, bury, repin...) on an item, coded as an int. */
public class ItemActionV2 {
    public final ItemIdInfo id_info;
    public final int action;
    public final long timestamp;

    public ItemActionV2(ItemIdInfo idInfo, int action, long timestamp) {
        this.id_info = idInfo;
        this.action = action;
        this.timestamp = timestamp;
    }
}
