package com.zentanor.i3sos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zentanor.i3sos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "VERT_VM_ttyS4";
  public static final int VERSION_CODE = 13000004;
  public static final String VERSION_NAME = "13.0.4_VERT-ttyS4";
  public static final String VM_TYPE = "TYPE_B";
}
