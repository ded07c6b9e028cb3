package com.bytedance.flutter.vessel.route;

/**
 * Page and app lifecycle states sent to Dart in the "lifecycle" call of tt_route_app.
 */
public enum LifecycleState {
    appear("appear"),
    disappear("disappear"),
    destroy("destroy"),
    foreground("foreground"),
    background("background");

    private final String mState;

    LifecycleState(String state) {
        mState = state;
    }

    public String getState() {
        return mState;
    }
}
