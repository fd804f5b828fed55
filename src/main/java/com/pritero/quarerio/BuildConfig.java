package com.pritero.quarerio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pritero.quarerio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kowotv";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.40";
}
