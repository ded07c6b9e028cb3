package com.unicom.xiaowo.inner.ipflow.interfaces;

/** Listener for final results of the session (code and message). */
public interface ResultListener {
    void onResult(int code, String message);
}
