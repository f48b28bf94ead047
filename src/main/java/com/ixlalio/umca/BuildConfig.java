package com.ixlalio.umca;

/**
 * Build constants of the app package, for the build described by com.galvevik.vera.BuildConfig
 * (flavour "swyx" of the "api" dimension, release build).
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = com.galvevik.vera.BuildConfig.BUILD_TYPE;
  public static final String FLAVOR_api = com.galvevik.vera.BuildConfig.FLAVOR;
}
