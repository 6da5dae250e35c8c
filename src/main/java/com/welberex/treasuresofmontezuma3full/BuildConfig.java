package com.welberex.treasuresofmontezuma3full;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.welberex.treasuresofmontezuma3full";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ATC";
  public static final int VERSION_CODE = 60010;
  public static final String VERSION_NAME = "1.3.0";
}
