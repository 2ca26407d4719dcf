package ru.belnotra.atlas.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether the build type is debuggable */
  public static final boolean DEBUG = false;

  public static final String FLAVOR = "CCG";
  public static final int VERSION_CODE = 15145207;
  public static final String VERSION_NAME = "5.207";

  public static final String APPLICATION_ID = "ru.belnotra.atlas.android";
  public static final String BUILD_TYPE = "release";
}
