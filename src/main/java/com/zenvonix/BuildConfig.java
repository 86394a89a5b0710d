package com.zenvonix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvonix";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL = "baidu";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "3.3.0";
  public static final boolean ENABLE_ANALYTICS = false;
}
