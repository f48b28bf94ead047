/*
 * Build-type flags: isDebug always returns false, so isRelease always returns true.
 */
package com.galvevik.vera.grid;

public class BuildConfigGridExtensions {

  public static boolean isRelease() {
    return !isDebug();
  }

  public static boolean isDebug() {
    return false;
  }
}
