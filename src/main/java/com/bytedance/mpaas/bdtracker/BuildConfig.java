package com.bytedance.mpaas.bdtracker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.bytedance.mpaas.bdtracker";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "china";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean IS_I18N = false;
}
