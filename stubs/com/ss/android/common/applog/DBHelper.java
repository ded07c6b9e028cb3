/*
 * Stand-in for the legacy analytics' impression marks: vids added to the AB version for one batch
 * are dropped once a batch carrying that AB version was delivered.
 */
package com.ss.android.common.applog;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DBHelper {
    public static final Set<String> sNewVersionAddedImpressions = ConcurrentHashMap.newKeySet();
    public static final Set<String> sOldVersionAddedImpressions = ConcurrentHashMap.newKeySet();

    public static void handleImpression(JSONObject batch, Set<String> newAdded, Set<String> oldAdded) {
        JSONObject header = batch != null ? batch.optJSONObject("header") : null;
        String ab = header != null ? header.optString("ab_sdk_version", "") : "";
        for (String vid : ab.split(",")) {
            newAdded.remove(vid);
            oldAdded.remove(vid);
        }
    }
}
