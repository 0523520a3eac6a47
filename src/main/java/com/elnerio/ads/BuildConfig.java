package com.elnerio.ads;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.elnerio.ads";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.15.3";

  public static final int VERSION_CODE = 736;
}
