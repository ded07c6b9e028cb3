package com.unicom.xiaowo.inner.ipflow.interfaces;

/** One text result of an internal step (a phone number, a forbid list, a resolved address). */
public interface ActionCallback {
    void onResult(String result);
}
