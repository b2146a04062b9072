package com.jalririo.snapsync;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class  BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalririo.snapsync";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "14.0";
  public static final int VERSION_CODE = 14;
}
