/*
 * Callback pair telling a listener that Sopho was enabled or disabled.
 */
package com.galvevik.vera.grid.call;

public interface SophoEnableListener {
  void onSophoEnable();
  void onSophoDisable();
}
