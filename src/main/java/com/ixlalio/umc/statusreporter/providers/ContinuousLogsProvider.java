/*
 * Reads this process's logcat output on a background thread, appends the kept lines to one log
 * file, and hands that file, zipped when possible, to a callback. The single enum instance must be
 * initialized with a Context before start or obtain; start submits the read runnable to the
 * executor and creates a scheduler that trims entries older than two days. stop destroys the
 * logcat process, closes the stream fields and shuts the scheduler down. The stream fields and
 * atomics are shared by the caller thread, the reading thread and the scheduler thread, and the
 * reading flag tells each of them whether a session is running.
 */
package com.ixlalio.umc.statusreporter.providers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;
import com.ixlalio.umc.statusreporter.LogsCallback;
import com.ixlalio.umc.statusreporter.LogsProvider;
import com.ixlalio.umc.statusreporter.capability.Lifecycle;
import com.ixlalio.umc.statusreporter.capability.Testable;
import com.ixlalio.umc.statusreporter.capability.Toggleable;
import com.ixlalio.umc.statusreporter.util.TaskExecutor;
import com.ixlalio.umca.App;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Handles obtaining a log file which will
 * run continuously until intentionally stopped.
 * This provider always starts and stops
 * a background thread to handle file I/O.
 */
public enum ContinuousLogsProvider implements LogsProvider, Lifecycle, Toggleable, Testable {

    INSTANCE;
    /**
     * Key of a stored flag. Once it is true, initLogFile no longer deletes a log file that already
     * exists on first use.
     */
    public static final String LOGS_CLEANED = "logs_cleaned";
    /**
     * Used both to parse dates and, through its length of ten characters, to decide how much of
     * each line's start is read as a date.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final String tag = ContinuousLogsProvider.class.getSimpleName();
    /**
     * Matched as substrings: any line that contains one of these entries is dropped while reading.
     */
    private final List<String> ignoredLogs = Arrays.asList(
            "setRequestedFrameRate frameRate=NaN");
    private final Charset utf8 = StandardCharsets.UTF_8;

    /**
     * Opened by the read runnable and closed by stop, which can run on another thread.
     */
    private BufferedReader bufferedReader;
    private InputStreamReader inputStreamReader;
    private InputStream logInputStream;
    private OutputStream logOutputStream;
    private BufferedOutputStream bufferedOutputStream;
    private Process logProcess;
    /**
     * Replaced on each start and shut down by stop, so at most one trimming schedule stays active.
     */
    private ScheduledExecutorService cleanUpService;

    /**
     * True from start until stop finishes; it also keeps the read loop running.
     */
    private final AtomicBoolean reading = new AtomicBoolean();
    /**
     * Null until the first kept line creates the file, and set back to null by clear.
     */
    private final AtomicReference<File> log = new AtomicReference<>();
    private final AtomicBoolean testMode = new AtomicBoolean();
    private final AtomicReference<Context> context = new AtomicReference<>();
    /**
     * Runs the read runnable and clear actions, keeping file and process work off the caller
     * thread.
     */
    private final Executor executor = TaskExecutor.getNewInstance(5);

    /**
     * Only the first context is kept; later calls do nothing until shutdown sets it back to null.
     * The application context is stored so that no Activity is retained.
     */
    @Override
    public synchronized void initialize(Context context) {
        if (this.context.get() != null)
            return;
        this.context.set(context.getApplicationContext());
    }

    /**
     * Stops reading before the context is dropped, because cleanup and file creation both need the
     * context.
     */
    @Override
    public void shutdown() {
        stop();
        context.set(null);
        testMode.set(false);
    }

    /**
     * The flag is set before submitting, so a second call returns early. If the executor rejects
     * the task, fail calls stop, which sets the flag back to false.
     */
    @Override
    public void start() throws IllegalStateException {
        if (!isInitialized())
            throw new IllegalStateException("Not initialized");

        if (reading.get())
            return;

        reading.set(true);

        try {
            executor.execute(read);
        } catch (RejectedExecutionException e) {
            fail(e);
        }

        // Each call creates a scheduler, shut down by stop, which trims the log at once and then
        // every 12 hours.
        scheduleLogCleanUp();
    }

    @Override
    public void stop() {
        if (!reading.get())
            return;
        // The process is destroyed first: its stream then ends, so a read blocked in readLine
        // returns and gives up the reader's lock, which closing the reader waits for.
        Process process = logProcess;
        if (process != null)
            process.destroy();
        logProcess = null;

        closeStream(bufferedReader);
        closeStream(inputStreamReader);
        closeStream(logInputStream);
        closeStream(logOutputStream);
        closeStream(bufferedOutputStream);

        bufferedReader = null;
        inputStreamReader = null;
        logInputStream = null;
        logOutputStream = null;
        bufferedOutputStream = null;

        // Shutting the scheduler down cancels its future trimming runs but does not interrupt a
        // run already in progress.
        ScheduledExecutorService service = cleanUpService;
        if (service != null)
            service.shutdown();
        cleanUpService = null;

        // Cleared last, so a concurrent start stays a no-op until teardown is done.
        reading.set(false);
    }

    @Override
    public boolean isStarted() {
        return reading.get();
    }

    /**
     * Stays false after start until the first kept line has created the file.
     */
    @Override
    public boolean isReady() {
        return log.get() != null && log.get().exists();
    }

    @Override
    public boolean isInitialized() {
        return context.get() != null;
    }

    @Override
    public boolean isProcessing() {
        return reading.get();
    }

    /**
     * Starts reading if needed and then zips at once on the caller thread, without waiting for the
     * reader. On a first call the log may not exist yet; zipping then fails and the callback
     * receives the current, possibly null, file.
     */
    @Override
    public void obtain(LogsCallback callback) throws RuntimeException {
        if (!isInitialized())
            throw new IllegalStateException("Not initialized");

        if (!reading.get())
            start();

        if (zipFile()) {
            Log.d(tag, "onLogsObtained " + getZipFile());
            callback.onLogsObtained(getZipFile());
        } else {
            Log.d(tag, "onLogsObtained " + log.get());
            callback.onLogsObtained(log.get());
        }
    }

    /**
     * The work runs on the executor. Reading is stopped first so no write recreates the file while
     * it is deleted. Clearing the reference lets initLogFile create a fresh file on a later start.
     * Reading is not restarted here.
     */
    @Override
    public void clear() {
        Runnable action = () -> {
            stop();
            if (log.get() != null && log.get().exists()) {
                boolean result = log.get().delete();
                if (result)
                    Log.v(tag, "Log has been cleared: " + getLogPath());
                else
                    Log.w(tag, "Log could not be cleared: " + getLogPath());
                log.set(null);
            }
        };
        executor.execute(action);
    }

    private final Runnable read = new Runnable() {
        @Override
        public void run() {
            try {
                // Only logcat lines from this process id are read.
                int pId = android.os.Process.myPid();
                // The year format prefixes each line with a yyyy-MM-dd date, which
                // cleanupOldLogEntries parses to decide what to keep.
                String command = String.format("logcat -v year --pid=%s", pId);
                Runtime runtime = Runtime.getRuntime();

                // Both commands clear the logcat buffers and are awaited, so the file holds only
                // lines logged after this start.
                runtime.exec("logcat -c").waitFor();
                runtime.exec("logcat -b all -c").waitFor();

                Log.v(tag, "Log obtaining PID: " + pId);

                // The process and streams are held in fields so that stop, called from another
                // thread, can close them.
                logProcess = runtime.exec(command);
                logInputStream = logProcess.getInputStream();
                inputStreamReader = new InputStreamReader(logInputStream, utf8);
                bufferedReader = new BufferedReader(inputStreamReader, 8 * 1024);

                // Empty lines are skipped; reading goes on until stopped or the stream ends
                while (reading.get()) {
                    String line = bufferedReader.readLine();
                    // A null line is returned at end of stream and ends the loop.
                    if (line == null)
                        break;
                    if (TextUtils.isEmpty(line))
                        continue;

                    // A line is skipped if it contains any entry of ignoredLogs anywhere in it,
                    // not only at its start.
                    boolean ignore = false;
                    for (String ignoredLog : ignoredLogs) {
                        if (line.contains(ignoredLog)) {
                            ignore = true;
                            break;
                        }
                    }
                    if (ignore)
                        continue;

                    // The file is created lazily on the first kept line. It is created again if it
                    // was deleted while reading.
                    if (log.get() == null || !log.get().exists())
                        initLogFile();

                    writeLogLine(line + "\n");
                }
                // Called when the stream ends; if stop already ran from another thread, reading is
                // false and this call returns at once.
                stop();

            } catch (Exception e) {
                // Any failure ends the session, including an IllegalStateException from
                // initLogFile when the file cannot be created.
                Log.d(tag, "Reading: " + e.getMessage());
                stop();
            }
        }
    };

    @Override
    public void toggleTestMode() {
        // Only the directory picked the next time initLogFile creates a file changes. A file that
        // already exists stays where it is.
        testMode.set(!testMode.get());
    }

    @Override
    public boolean isInTestMode() {
        return testMode.get();
    }

    /**
     * Write each line to the log file as it's obtained.
     * Create an {@link OutputStream} if there isn't one already.
     *
     * @param line Line received.
     */
    private synchronized void writeLogLine(String line) throws IllegalStateException {

        // Lines containing a run of nine dashes are dropped here, and again by
        // cleanupOldLogEntries.
        if(line.contains("---------"))
            return;

        try {
            // The stream is opened lazily in append mode. cleanupOldLogEntries sets it to null, so
            // the next write opens the replaced file.
            if (null == logOutputStream) {
                logOutputStream = new FileOutputStream(log.get(), true);
                bufferedOutputStream = new BufferedOutputStream(logOutputStream);
            }

            // Uses the platform default charset. Flushed at once, so the file (and a shared zip of
            // it) holds every line obtained.
            bufferedOutputStream.write(line.getBytes());
            bufferedOutputStream.flush();
        } catch (IOException e) {
        }
    }

    /**
     * Rewrites the log so it keeps only dated lines after a cutoff of now minus two days. A parsed
     * date is midnight of its day, so at noon on day D the cutoff is D-2 at noon: a line dated D-2
     * is dropped, and one dated D-1 is kept. Lines without a date prefix are kept. It is
     * synchronized with writeLogLine, so no line is written while the file is being swapped.
     */
    private synchronized void cleanupOldLogEntries() throws IOException {
        Log.v(tag, "cleanupOldLogEntries()");

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -2);
        Date logDate = calendar.getTime();

        // Deleted first so the appends below start from an empty file.
        File tempFile = new File(context.get().getCacheDir(), "log_temp.log");
        tempFile.delete();

        Log.d(tag, "Log date: " + logDate);

        if (log.get() != null && log.get().exists()) {

            FileReader fr = new FileReader(log.get());
            try (BufferedReader br = new BufferedReader(fr)) {
                if (tempFile.exists() || tempFile.createNewFile()) {
                    int osVersionHeaders=0;
                    for (String line; (line = br.readLine()) != null; ) {
                        // Lines shorter than the date pattern can't hold a date and are dropped
                        // entirely.
                        if (line.length() < DATE_FORMAT.length())
                            continue;
                        String potentialDate = line.substring(0, DATE_FORMAT.length());
                        try {
                            // A prefix that doesn't parse throws, and that line is handled by the
                            // catch below instead of being dropped.
                            Date date = sdf.parse(potentialDate);
                            if(null != date && date.after(logDate)) {

                                Files.write(Paths.get(tempFile.getPath()), (line).getBytes(), StandardOpenOption.APPEND);
                                Files.write(Paths.get(tempFile.getPath()), "\n".getBytes(), StandardOpenOption.APPEND);
                            }

                        } catch (Exception e) {

                            if (!line.contains("---------")) {
                                // Of the lines holding the OS version label, only the first is
                                // kept, so repeated header lines collapse into one.
                                if (line.contains(App.Companion.getAppContext().getResources().getString(R.string.settings_about_os_version))) {
                                    if (osVersionHeaders == 0) {
                                        Files.write(Paths.get(tempFile.getPath()), (line).getBytes(), StandardOpenOption.APPEND);
                                        Files.write(Paths.get(tempFile.getPath()), "\n".getBytes(), StandardOpenOption.APPEND);
                                    }
                                    osVersionHeaders++;
                                } else {
                                    Files.write(Paths.get(tempFile.getPath()), (line).getBytes(), StandardOpenOption.APPEND);
                                    Files.write(Paths.get(tempFile.getPath()), "\n".getBytes(), StandardOpenOption.APPEND);
                                }
                            }
                        }
                    }
                    closeStream(br);
                }
            }
            catch (Exception e) {
                // On failure the temporary file is removed and the log and its open stream are
                // left unchanged.
                Log.d(tag, "Error:" + e.getMessage());
                closeStream(fr);
                Files.deleteIfExists(Paths.get(tempFile.getPath()));
                return;
            }
            closeStream(fr);
        }

        // The open output stream is closed so that later lines are appended to the new file.
        closeStream(bufferedOutputStream);
        closeStream(logOutputStream);
        bufferedOutputStream = null;
        logOutputStream = null;

        // Replaces the log with the trimmed copy; the open stream was closed just above, so
        // nothing points at the old file.
        Files.move(Paths.get(tempFile.getPath()), Paths.get(getLogPath()), StandardCopyOption.REPLACE_EXISTING);// create new log_data.log

        Files.deleteIfExists(Paths.get(tempFile.getPath()));
    }

    /**
     * Logs the error with its stack trace and ends the session, which also sets the reading flag
     * back to false.
     */
    private void fail(Exception e) {
        Log.e(tag, e.getMessage(), e);
        stop();
    }

    /**
     * Accepts null and only logs an IOException, so stop can close every field in turn even if one
     * close fails.
     */
    private void closeStream(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            Log.d(tag, "Stream: " + e.getMessage());
        }
    }

    /**
     * Picks the cache directory in test mode and the app's external downloads directory otherwise.
     * If that directory is unavailable, it returns and leaves no file set.
     */
    private void initLogFile() throws IllegalStateException {
        if (!isInitialized())
            throw new IllegalStateException("Not initialized");

        if (log.get() != null && log.get().exists())
            return;

        File mediaDir;
        if (isInTestMode())
            mediaDir = context.get().getCacheDir();
        else
            mediaDir = context.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (mediaDir != null) {
            log.set(new File(mediaDir.getAbsolutePath(), "log_data.log"));
        } else {
            return;
        }

        Log.v(tag, "Initializing file: " + getLogPath());
        String errFail = "File could not be created: " + getLogPath();
        try {
            // While the stored flag is false, a log file that already exists is deleted once,
            // together with the temporary file, and the flag is then stored as true. After that,
            // existing files are kept and trimmed instead.
            if (log.get().exists() && !DataStoreManager.getBooleanSync(LOGS_CLEANED, false)) {
                boolean delete = new File(context.get().getCacheDir(), "log_temp.log").delete();
                Log.v(tag,"Is temp file deleted: " + delete);

                if (log.get().delete()) {
                    DataStoreManager.putBooleanSync(LOGS_CLEANED, true);
                    Log.v(tag, "Old log file deleted: " + getLogPath());
                }
                else
                    Log.w(tag, "Failed to delete old log file: " + getLogPath());

            }

            String versionname = "";
            if(!"swyx".contains("swyx"))
            versionname = App.Companion.getAppContext().getResources().getString(R.string.settings_notification_version)+ " 2.4, ";

            // A new file begins with one header line holding the OS release, app version and
            // build. cleanupOldLogEntries keeps that header line.
            if (!log.get().exists()) {
                if (log.get().createNewFile() && log.get().exists()) {
                    Log.v(tag, "File created: " + getLogPath());
                    writeLogLine(App.Companion.getAppContext().getResources().getString(R.string.settings_about_os_version) + " " + Build.VERSION.RELEASE + ", "
                            + App.Companion.getAppContext().getResources().getString(R.string.settings_app_version) + " 4.0.45.0, "
                            + versionname + App.Companion.getAppContext().getResources().getString(R.string.settings_about_build) + " 2611061411"
                            + "\n");
                } else {
                    throw new IllegalStateException(errFail);
                }
            } else {
                Log.v(tag, "File already exists: " + getLogPath());

                // An existing file is trimmed right away, before new lines are appended to it.
                cleanupOldLogEntries();
            }
        } catch (IOException e) {
            Log.e(tag, e.getMessage(), e);
            // The IOException is rethrown as an IllegalStateException with the file path, which
            // ends the read loop through its catch.
            throw new IllegalStateException(errFail);
        }
    }

    /**
     * Gives an empty string when no file is set, so the log messages that use it never fail.
     */
    private String getLogPath() {
        File cLog = log.get();
        return cLog != null ? cLog.getAbsolutePath() : "";
    }

    /**
     * A new File is built on each call, with a fixed name in the cache directory, so every zip
     * overwrites the previous one.
     */
    private File getZipFile() {
        return new File(context.get().getCacheDir().getAbsolutePath(), "umca_logs.zip");
    }

    /**
     * Exceptions are caught inside the task because scheduleAtFixedRate cancels every later run
     * once a run throws.
     */
    private void scheduleLogCleanUp() {
        if (cleanUpService != null)
            cleanUpService.shutdown();
        ScheduledExecutorService execService = Executors.newSingleThreadScheduledExecutor();
        cleanUpService = execService;
        execService.scheduleAtFixedRate(() -> {
            try {
                cleanupOldLogEntries();
            } catch (Exception e) {
                Log.e(tag, "Error: " + e.getMessage());
            }

        }, 0, 12, TimeUnit.HOURS);
    }

    /**
     * Deletes any earlier zip, then writes one entry named after the log file by copying it in 16
     * KiB chunks. Any exception, including a missing log file, makes it return false so obtain
     * falls back to the raw file.
     */
    private boolean zipFile() {

        byte[] buf = new byte[16 * 1024];
        int num;
        String fileName = "log_data.log";

        try {
            if (getZipFile().exists()) getZipFile().delete();
            Log.e(tag, "zipFile");
            if (getZipFile().createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(getZipFile().getAbsolutePath());
                     ZipOutputStream zos = new ZipOutputStream(fos);
                     FileInputStream is = new FileInputStream(getLogPath())) {
                    ZipEntry ze = new ZipEntry(fileName);

                    zos.putNextEntry(ze);
                    Log.e(tag, "zip" + getLogPath());
                    // read returns -1 at the end of the file, which ends the copy loop.
                    while ((num = is.read(buf)) > 0) {
                        zos.write(buf, 0, num);
                    }
                    zos.closeEntry();
                }
            }

            return true;
        } catch (Exception e) {
            Log.e(tag, "Error: " + e.getMessage());
            return false;
        }
    }
}
