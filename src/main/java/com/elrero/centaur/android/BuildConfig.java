package com.elrero.centaur.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elrero.tunnel.android.release";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 166;
  public static final String VERSION_NAME = "4.6.1.3";
}
