/* Stand-in for the app-common constants: the Referer sent with pages the app loads. */
package com.ss.android.common;

public class AppConsts {
    public static final String http_refer = "http://nativeapp.example/";
}
