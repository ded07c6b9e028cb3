/*
 * Keeps a bounded in-memory buffer of JSON log entries, shared through one lazily created
 * instance. pushLog stamps each entry with the time it was added and appends it, dropping the
 * oldest entry when the buffer is over its limit. getLogStr serializes everything under a logs key
 * and empties the buffer. Both methods are synchronized on the instance, so a drain cannot
 * interleave with a push.
 */
package com.bytedance.article.common.utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoLogManager {

    private static volatile VideoLogManager instance = null;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static VideoLogManager inst() {
        if (instance == null) {
            synchronized (VideoLogManager.class) {
                if (instance == null)
                    instance = new VideoLogManager();
            }
        }
        return instance;
    }

    private static final int VIDEO_LOG_LENGTH = 20;
    /**
     * Public field, so any access outside pushLog and getLogStr is not covered by their lock.
     */
    public ArrayList<JSONObject> mLogList;

    private VideoLogManager() {
        mLogList = new ArrayList<>();
    }

    public synchronized void pushLog(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // The trim runs before the add and only when the size is over 20, so the list settles at
        // 21 entries: at 21 one entry is removed, and the new one brings the size back to 21.
        if (mLogList.size() > VIDEO_LOG_LENGTH) {
            mLogList.remove(0);
        }
        try {
            // Changes the caller's object in place; if the put fails, the entry is still stored.
            jsonObject.put("pushLogTime",
                logTimeOfDay(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLogList.add(jsonObject);
    }

    public synchronized String getLogStr() {
        if (mLogList.size() == 0) {
            return "";
        }
        StringBuffer logString = new StringBuffer();
        try {
            JSONObject root = new JSONObject();
            root.put("logs", new JSONArray(mLogList));
            logString.append(root.toString());
        } catch (Throwable e) {

        }
        // The buffer is cleared even when serialization throws, in which case the entries are lost
        // and an empty string is returned.
        mLogList.clear();
        return logString.toString();
    }

    /**
     * Formats the time as month-day hour:minute:second.millis in the default time zone. A negative
     * time is returned as the plain number.
     */
    private static String logTimeOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        if(time < 0) {
            return Long.toString(time);
        } else {
            cal.setTimeInMillis(time);
            return String.format("%tm-%td %tH:%tM:%tS.%tL", cal, cal, cal, cal, cal, cal);
        }
    }


}
