package com.bytedance.applog;

public final class BuildConfig {
    @Deprecated
    public static final String APPLICATION_ID = "com.bytedance.applog";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "baseChina";
    public static final String FLAVOR_function = "base";
    public static final String FLAVOR_region = "china";
    public static final boolean IS_I18N = false;
    public static final boolean IS_TOB = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.applog";
    public static final int VERSION_CODE = 5030050;
    public static final String VERSION_NAME = "5.3.0-rc.0";
}
