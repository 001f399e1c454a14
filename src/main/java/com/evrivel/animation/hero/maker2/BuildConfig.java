package com.evrivel.animation.hero.maker2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrivel.animation.hero.maker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "2.13";
  public static final String FILES_AUTHORITY = "com.evrivel.animation.hero.maker.fileprovider";
}
