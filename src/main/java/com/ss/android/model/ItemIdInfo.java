package com.ss.android.model;

/** The three ids that name one item: group id, item id and aggregation type. */
public class ItemIdInfo {
    public long mGroupId;
    public long mItemId;
    public int mAggrType;

    public ItemIdInfo(long groupId, long itemId, int aggrType) {
        mGroupId = groupId;
        mItemId = itemId;
        mAggrType = aggrType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemIdInfo)) return false;
        ItemIdInfo other = (ItemIdInfo) o;
        return mGroupId == other.mGroupId && mItemId == other.mItemId && mAggrType == other.mAggrType;
    }

    @Override
    public int hashCode() {
        return (int) (mGroupId * 31 + mItemId) * 31 + mAggrType;
    }
}
