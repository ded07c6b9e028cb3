package com.bytedance.flutter.dynamicart.state;

/** Told on the main thread about every state change of a kernel app. */
public interface DynamicartStateListener {
    void onStateChanged(DynamicartState state);
}
