package net.ixlavo.wordsearch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.blackout.word";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "blackout";
  public static final int VERSION_CODE = 2030;
  public static final String VERSION_NAME = "2.03";
}
