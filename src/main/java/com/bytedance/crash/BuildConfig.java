package com.bytedance.crash;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bytedance.crash";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cnNoasan";
    public static final int VERSION_CODE = 314;
    public static final String VERSION_NAME = "3.1.4";
    // Field from product flavor: cnNoasan
    public static final String FLAVOR_region = "cn";
    // Field from product flavor: cnNoasan
    public static final String FLAVOR_asan = "noasan";
    // Field from default config.
    public static final boolean ASAN = false;
    // Field from default config.
    public static final boolean OVERSEA = false;
}
