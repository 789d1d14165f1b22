package com.evlerio.softphone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evlerio.softphone";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "0.1.26";
  public static final String API_BASE_URL = "https://voip.example";
}
