package com.ss.android.common.quickaction;

/** One entry of a QuickAction: its id, title and whether a click keeps the popup open. */
public class ActionItem {
    private int mActionId = -1;
    private String mTitle;
    private boolean mSticky;

    public ActionItem(int actionId, String title) {
        mActionId = actionId;
        mTitle = title;
    }

    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSticky() {
        return mSticky;
    }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
    }
}
