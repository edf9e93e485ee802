package de.ixtalio.camote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.ixtalio.camote";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 70002;
  public static final String VERSION_NAME = "7.0.2";
}
