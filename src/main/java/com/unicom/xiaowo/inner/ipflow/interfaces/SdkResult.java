package com.unicom.xiaowo.inner.ipflow.interfaces;

/** What the app hands the SDK to learn the outcome of a call: a result code and its message. */
public interface SdkResult {
    void onResult(int code, String message);
}
