/*
 * Receives the log file produced by a LogsProvider's obtain call.
 */
package com.ixlalio.umc.statusreporter;

import java.io.File;

public interface LogsCallback {
  void onLogsObtained(File file);
}
