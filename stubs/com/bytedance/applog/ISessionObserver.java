/* Stand-in for the analytics SDK's session observer. */
package com.bytedance.applog;

import org.json.JSONObject;

public interface ISessionObserver {
    void onSessionStart(long sessionStart, String sessionId);

    void onSessionTerminate(long sessionStart, String sessionId, JSONObject info);

    /** After a batch of this session's events was taken by the collector. */
    void onSessionBatchEvent(long sessionStart, String sessionId, JSONObject batch);
}
