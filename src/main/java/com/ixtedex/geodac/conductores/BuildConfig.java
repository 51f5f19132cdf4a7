package com.ixtedex.geodac.conductores;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixtedex.geodac.conductores.taxiavenida";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taxiavenida";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "24.0723";
}
