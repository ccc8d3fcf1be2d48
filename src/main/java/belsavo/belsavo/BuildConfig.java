package belsavo.belsavo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "belsavo.browser.Belsavo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "belsavo";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "2.652";
  public static final String backgroundColor = "#FFFFFF";
  public static final String backgroundImage = "black.jpg";
  public static final String mdns = "_Belsavo._tcp.";
  public static final String textColor = "#ffffff";
}
