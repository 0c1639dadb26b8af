package com.pelvonor.apm.kr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelvonor.apm.kr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 261;
  public static final String VERSION_NAME = "7.2.13";
  // Fields from build type: release
  public static final boolean DETAILED_APK_ANALYSIS = true;
}
