/*
 * Source of application logs that delivers a file through a LogsCallback and can be cleared.
 */
package com.ixlalio.umc.statusreporter;

public interface LogsProvider {
  void obtain(LogsCallback callback);

  void clear();

  boolean isProcessing();
}
