package com.bytedance.common.httpdns;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int just_now = 0x7f070093;
        public static final int minutes_ago = 0x7f07009f;
        public static final int hours_ago = 0x7f070091;

        private string() {
        }
    }
}
