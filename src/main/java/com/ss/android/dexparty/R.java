package com.ss.android.dexparty;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }


        public static final int app_name = 2131165293;
        public static final int hours_ago = 2131165329;
        public static final int just_now = 2131165331;
        public static final int minutes_ago = 2131165343;
    }
}
