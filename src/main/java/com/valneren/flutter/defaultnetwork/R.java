package com.valneren.flutter.defaultnetwork;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131165293;
        public static final int hours_ago = 2131165329;
        public static final int just_now = 2131165331;
        public static final int minutes_ago = 2131165343;

        private string() {
        }
    }

    public static final class layout {
        public static final int network_ttnet_inner_debug_activity = 2130968626;

        private layout() {
        }
    }

    public static final class id {
        public static final int log_switcher = 2131558615;
        public static final int x86_support = 2131558616;

        private id() {
        }
    }
}
