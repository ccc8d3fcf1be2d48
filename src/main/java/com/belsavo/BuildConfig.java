package com.belsavo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "belsavo.browser.Belsavo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "belsavo";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "1.8.0";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("false");
  public static final String APP_VARIANT = "belsavo";
  public static final String DEVICE_ANNOUNCED_SERICE_TYPE = "Belsavo";
}
