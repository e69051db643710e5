package jp.Fenrano.link;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.Fenrano.link";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm8";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.2";
}
