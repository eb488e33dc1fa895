package jp.co.bradalio.airtown;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.bradalio.airtown";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24390;
  public static final String VERSION_NAME = "17.2.1";
  public static final boolean IS_HERMES_ENABLED = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
