/*
 * Turns a share request into a share-sheet offer of the app's log file. Calls within a second of
 * the last accepted one are dropped, and so are calls made while a file is still being obtained.
 * Otherwise it asks the ContinuousLogsProvider singleton for logs, and the callback wraps the file
 * in a FileProvider URI for a chooser. The obtainingLogs flag is set before obtain and cleared in
 * the callback or on every early exit, so one request is in flight at a time.
 */
package com.ixlalio.umc.statusreporter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.ixlalio.umc.statusreporter.providers.ContinuousLogsProvider;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogsSharing {
  private final Activity activity;
  private final long debounceTime;
  private final String authority;
  private final AtomicBoolean obtainingLogs;
  private final String tag;
  private final ContinuousLogsProvider provider;
  /**
   * Clears the busy flag before any check, so each return path below still lets the next share
   * request through.
   */
  private final LogsCallback callback = new LogsCallback() {
    @Override
    public void onLogsObtained(final File file) {
      // on obtained schedule share
      obtainingLogs.set(false);
      // A finishing activity should not launch the chooser, so the file is dropped.
      if (activity.isFinishing()) {
        return;
      }

      if (file == null) {
        Log.e(tag, "Logs file is null");
        return;
      }

      if (!file.exists()) {
        Log.e(tag, "Logs file does not exist: " + file);
        return;
      }

      try {
        // Throws IllegalArgumentException when the authority or the file's directory is not
        // covered by the app's FileProvider configuration. The catch below logs that instead of
        // crashing.
        Uri uri = FileProvider.getUriForFile(activity, authority, file);
        Intent intent = ShareCompat.IntentBuilder.from(activity)
            .setType("text/plain")
            .setStream(uri)
            .setChooserTitle("Share application logs")
            .createChooserIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivity(intent);
      } catch (IllegalArgumentException e) {
        Log.e(tag, e.getMessage(), e);
      }
    }
  };
  /**
   * Starts at 0, so the first call always passes the debounce check.
   */
  private long lastShakeTime;

  public LogsSharing(Activity activity, String authority) {
    this.activity = activity;
    this.debounceTime = 1000;
    this.authority = authority;
    this.obtainingLogs = new AtomicBoolean();
    this.tag = "LogsSharing";
    this.provider = ContinuousLogsProvider.INSTANCE;
  }

  public void share() {
    // Example: an accepted call at t=5000 sets lastShakeTime. A call at t=5800 is skipped without
    // moving it, and one at t=6001 proceeds.
    if (now() - lastShakeTime <= debounceTime) {
      Log.v(tag, "On shake: skipping");
      return;
    }

    // Updated before the busy check, so a call rejected because logs are still being obtained
    // still restarts the one-second window.
    lastShakeTime = now();
    Log.v(tag, "On shake");

    if (obtainingLogs.get()) {
      Log.v(tag, "Logs are being obtained");
      return;
    }

    // mark that logs are being obtained
    obtainingLogs.set(true);

    // obtain and share logs only when the provider is running
    if (!provider.isInitialized() || !provider.isStarted()) {
      obtainingLogs.set(false);
      return;
    }

    try {
      ContinuousLogsProvider.INSTANCE.obtain(callback);
    } catch (RuntimeException e) {
      Log.e(tag, e.getMessage(), e);
      obtainingLogs.set(false);
    }
  }

  private long now() {
    return System.currentTimeMillis();
  }
}
