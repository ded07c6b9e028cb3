package com.bytedance.flutter.vessel;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131165293;

        private string() {
        }
    }

    public static final class id {
        public static final int __bridge_tag__ = 2131558401;

        public static final int route_flutter_view_tag = 2131558418;

        public static final int btn_left = 2131558689;
        public static final int btn_right = 2131558690;
        public static final int message = 2131558558;
        public static final int title = 2131558427;

        private id() {
        }
    }

    public static final class layout {
        public static final int vessel_dialog_error_information = 2130968666;

        private layout() {
        }
    }
}
