package com.draberen.oauth;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f07006d;

        private string() {}
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f02007b;

        private drawable() {}
    }
    public static final class style {
        /**
            Base application theme.
         */
        public static final int AppBaseTheme = 0x7f09000b;
        /**
            Application theme.
         */
        public static final int AppTheme = 0x7f0900b2;

        private style() {}
    }
}
