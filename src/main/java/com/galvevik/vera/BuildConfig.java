package com.galvevik.vera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixlalio.umca.swyx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swyx";
  public static final int VERSION_CODE = 611061411;
  public static final String VERSION_NAME = "4.0.45.0-R";
  public static final String BUILD_NUMBER = "4.0.45.0";
  public static final String BUILD_TIME = "2611061411";
  public static final String SWYX_BACKED = "SWYX";
  public static final String GRID_BACKED = "GRID";
  public static final String BACKEND = "SWYX";
}
