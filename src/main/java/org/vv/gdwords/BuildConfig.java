package org.vv.gdwords;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.vv.gdwords";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "c360";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "1.72";
  public static final int DELAY_HOURS = 24;
  public static final String RELEASE_TIME = "2021-12-08 14:59:02";
}
