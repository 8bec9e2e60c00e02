package com.alnoro.soundasleep;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.AlnoRo.SoundAsleep";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Free";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.01";
}
