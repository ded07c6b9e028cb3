package com.draberen.mall.common;

/** Build constants of the mall common module (same build as com.bytedance.mpaas.app.BuildConfig). */
public final class BuildConfig {
  public static final boolean DEBUG = com.bytedance.mpaas.app.BuildConfig.DEBUG;
  public static final String LIBRARY_PACKAGE_NAME = "com.draberen.mall.common";
  public static final String BUILD_TYPE = com.bytedance.mpaas.app.BuildConfig.BUILD_TYPE;
}
