package com.bytedance.flutter.dynamicart;

/**
 * Wrapper class for a set of various type of resources.
 */
public final class R {

    private R() {
    }

    /**
     * String resource wrapper.
     */
    public static final class string {
        public static final int app_name = 0x7f07006d;
        public static final int just_now = 0x7f070093;
        public static final int minutes_ago = 0x7f07009f;
        public static final int hours_ago = 0x7f070091;

        private string() {

        }
    }

}
