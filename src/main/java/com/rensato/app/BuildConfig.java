package com.rensato.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.sakinah.muslim";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final boolean IS_HUAWEI_EDITION = true;

  public static final int VERSION_CODE = 117;

  public static final String VERSION_NAME = "1.1.6";
}
