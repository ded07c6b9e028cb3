package com.unicom.xiaowo.inner.ipflow.interfaces;

/** Listener for the session's status changes (code and message). */
public interface StatusListener {
    void onStatus(int code, String message);
}
