package com.valneren.flutter.monitorprotocol;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131165293;

        private string() {
        }
    }
}
