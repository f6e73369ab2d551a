package com.garviro.garviro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garviro.garviro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.01.017-2021";
  public static final int VERSION_CODE = 17;
}
