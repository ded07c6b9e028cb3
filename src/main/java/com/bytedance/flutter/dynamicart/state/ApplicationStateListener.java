package com.bytedance.flutter.dynamicart.state;

/** Foreground/background changes of the whole app, as seen from its activities. */
public interface ApplicationStateListener {
    /** The first activity of the process was created. */
    void startFirstActivity();

    /** The app came back to the foreground after having been in the background. */
    void intoFront();

    /** The last started activity was stopped. */
    void intoBackground();
}
