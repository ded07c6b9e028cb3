/* Stand-in for ALog's LogItem: one line waiting to be written (level, tag, value and how to format it). */
package com.ss.android.agilelogger;

import com.ss.android.agilelogger.utils.FormatUtils;

public class LogItem {
    public int mLevel;
    public String mTag;
    public String mMsg;
    public FormatUtils.TYPE mFormatType = FormatUtils.TYPE.MSG;
    public Object mObj;
    public Object mObj2;
    public long mTime = System.currentTimeMillis();
    /** What to do with the item: 1 = write a line. */
    public int oprationType;

    public static LogItem obtain() {
        return new LogItem();
    }
}
