package com.drasario;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.drasario.wapasa";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "wapasa";
  public final static int VERSION_CODE = 1100014;
  public final static String VERSION_NAME = "110.0.1.4";
}
