package com.bytedance.flutter.vessel.component.video;

/**
 * Told once a seek has finished, and whether it succeeded.
 */
public interface VesselSeekCompletionListener {
    void onCompletion(boolean isSuccess);
}
