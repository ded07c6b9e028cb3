/*
 * Static, non-final settings that any code may reassign at run time.
 */
package com.bytedance.bytepoet.push;

public class BytePoetConfig {
    public static int SUPPORT_SDK_VERSION = 1;
    public static int APP_ID = 1903;
    public static String PACKAGE_NAME = "com.draberen.smartisanstore";
}
