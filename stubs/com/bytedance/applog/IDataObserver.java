/* Stand-in for the analytics SDK's id/config observer. */
package com.bytedance.applog;

import org.json.JSONObject;

public interface IDataObserver {
    /** Ids read from local storage at start (empty strings when none yet). */
    void onIdLoaded(String did, String iid, String ssid);

    /** After a register answer: changed, then old and new device id, install id and ssid. */
    void onRemoteIdGet(boolean changed, String oldDid, String newDid, String oldIid, String newIid,
                       String oldSsid, String newSsid);

    void onRemoteConfigGet(boolean changed, JSONObject config);

    void onRemoteAbConfigGet(boolean changed, JSONObject abConfig);

    default void onAbVidsChange(String vids, String triggerVids) {
    }
}
