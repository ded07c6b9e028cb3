package com.ss.android.night;

/** Posted on the MessageBus when the app's night mode is switched. */
public class NightModeChangedEvent {
    public final boolean isNightMode;

    public NightModeChangedEvent(boolean isNightMode) {
        this.isNightMode = isNightMode;
    }
}
