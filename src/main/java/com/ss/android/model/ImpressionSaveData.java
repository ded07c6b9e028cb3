package com.ss.android.model;

import org.json.JSONArray;

/** Impressions of one list (key name and list type) collected during one session. */
public class ImpressionSaveData {
    public String key_name;
    public int list_type;
    public long session_id;
    public JSONArray impression_array;
    public String extraJson;
}
