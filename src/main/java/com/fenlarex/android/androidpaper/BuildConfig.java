package com.fenlarex.android.androidpaper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenlarex.android.wsc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wsc";
  public static final int VERSION_CODE = 142;
  public static final String VERSION_NAME = "4.3.1";
}
