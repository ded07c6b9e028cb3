package com.ss.android.model;

/** An item the user can digg, bury, repin or dislike, with its counters and the user's state. */
public class SpipeItem extends ItemIdInfo {
    public final ItemType mItemType;
    public String mTag;

    public int mDiggCount;
    public int mBuryCount;
    public int mCommentCount;
    public int mRepinCount;
    public long mStatsTimestamp;

    public boolean mUserDigg;
    public boolean mUserBury;
    public boolean mUserRepin;
    public long mUserRepinTime;
    public boolean mUserDislike;

    public SpipeItem(ItemType itemType, long groupId, long itemId, int aggrType) {
        super(groupId, itemId, aggrType);
        mItemType = itemType;
    }
}
