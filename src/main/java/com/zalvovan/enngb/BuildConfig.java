package com.zalvovan.enngb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvovan.enngb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 212010;
  public static final String VERSION_NAME = "2.12.010";
}
