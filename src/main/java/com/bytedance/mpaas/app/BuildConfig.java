package com.bytedance.mpaas.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.draberen.smartisanstore";
  public static final String BUILD_TYPE = "dynamicartRelease";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "1.3.3";
}
