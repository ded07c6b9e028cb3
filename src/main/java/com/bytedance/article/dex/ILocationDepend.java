package com.bytedance.article.dex;

import org.json.JSONObject;

/** Device location from a location SDK adapter. */
public interface ILocationDepend {

    void tryLocale(boolean forceUpdate, boolean onlyUpdateOnce);

    JSONObject getLocationData();

    long getLocTime();

    boolean isDataNew(long timeIn);
}
