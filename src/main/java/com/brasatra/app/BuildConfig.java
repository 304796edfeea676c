package com.brasatra.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.brasatra.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stand";
  public static final String VERSION_NAME = "2.5.2-stand";
  public static final int VERSION_CODE = 41;
  public static final boolean DEBUG = false;
  public static final String SITE_URL = "https://test.appsite.example/";
  public static final String SITE_URL_BASE = "https://test.appsite.example";
}
