package com.evvotec.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.exampletv.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "exampletv";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final String BRAND_NAME = "Example TV";
  public static final String BRAND_SLUG = "exampletv";
  public static final String COLOR_ACCENT = "#E8B86B";
  public static final String COLOR_BACKGROUND = "#0B0C14";
  public static final String COLOR_PRIMARY = "#6B5CE7";
}
