package com.ss.android.model;

/** Kind of item a stats row belongs to; the value is what the op queue stores. */
public enum ItemType {
    ARTICLE(1),
    ESSAY(2),
    VIDEO(3);

    private final int mValue;

    ItemType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /** The type with this value, or null for an unknown value. */
    public static ItemType fromValue(int value) {
        for (ItemType t : values()) {
            if (t.mValue == value) return t;
        }
        return null;
    }
}
