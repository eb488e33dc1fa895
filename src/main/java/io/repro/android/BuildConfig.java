package io.repro.android;

final public class BuildConfig {
  public final static boolean DEBUG = false;
  public final static int ANDROID_API_CUT_OFF_LINE = 21;
  public final static String LIBRARY_PACKAGE_NAME = "io.repro.android";
  public final static String BUILD_TYPE = "release";
  public final static String SDK_VERSION = "5.19.0";
}
