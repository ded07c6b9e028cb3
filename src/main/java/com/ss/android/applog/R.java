package com.ss.android.applog;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131165293;
        public static final int hours_ago = 2131165329;
        public static final int just_now = 2131165331;
        public static final int key_external_derectory_device_parameter = 2131165332;
        public static final int minutes_ago = 2131165343;

        private string() {
        }
    }

}
