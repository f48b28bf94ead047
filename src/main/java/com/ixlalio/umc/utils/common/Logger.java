/*
 * Static logging front end that tags each message with the caller's file, line and method, masks
 * password values, writes to logcat and mirrors non-debug entries into the Crashlytics log. The
 * overloads taking a Throwable also record the exception and ask Crashlytics to send pending
 * reports. d, out() and out(String) have empty bodies, so those calls produce nothing.
 */
package com.ixlalio.umc.utils.common;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Helper class for log display.
 */
public final class Logger {
    private Logger() {
    }

    public static void i(String logMessage) {
        log(Log.INFO, getClassAndMethodName(), logMessage);
    }

    public static void d(String logMessage) {
    }

    public static void w(String logMessage) {
        log(Log.WARN, getClassAndMethodName(), logMessage);
    }

    public static void w(String logMessage, Throwable throwable) {
        log(Log.WARN, getClassAndMethodName(), logMessage, throwable);
    }

    public static void e(String logMessage) {
        log(Log.ERROR, getClassAndMethodName(), logMessage);
    }

    public static void in() {
        log(Log.INFO, getClassAndMethodName(), ">>>");
    }

    public static void in(String logMessage) {
        log(Log.INFO, getClassAndMethodName(), ">>> : " + logMessage);
    }

    public static void out() {
    }

    public static void trace() {
        log(Log.VERBOSE, getClassAndMethodName(), "");
    }

    public static void trace(String logMessage) {
        log(Log.VERBOSE, getClassAndMethodName(), logMessage);
    }

    public static void out(String logMessage) {
    }

    public static void e(String logMessage, Throwable throwable) {
        log(Log.ERROR, getClassAndMethodName(), logMessage, throwable);
    }

    /**
     * Logs a message and forwards it to Crashlytics unless it is a debug message.
     *
     * @param level Log level.
     * @param tag
     * @param logMessage
     */
    public static void log(int level, String tag, String logMessage) {
        // A null message is dropped entirely, and a null tag is replaced with a placeholder.
        if (logMessage != null) {

            if (tag == null) {
                tag = "NULLTAG";
            }

            // Redaction happens before both logcat and Crashlytics see the text.
            logMessage = redact(logMessage);

            Log.println(level, tag, logMessage);

            // Don't display debug in crashlytics
            if (level != Log.DEBUG) {
                FirebaseCrashlytics.getInstance().log(tag + " " + logMessage);
            }
        }
    }

    /**
     * The JSON pattern keeps the key and quotes, so {"Password" : "abc"} becomes {"Password" :
     * "***"}. The HTTP pattern masks up to the next ampersand, so user=a&password=xyz&x=1 becomes
     * user=a&password=***&x=1. Both patterns ignore case.
     */
    private static String redact(String message) {
        if (message == null) {
            return null;
        }

        // Redact JSON
        String redacted = message.replaceAll("(?i)(\"password\"\\s*:\\s*\")[^\"]*(\")", "$1***$2");

        // Redact HTTP logs
        redacted = redacted.replaceAll("(?i)(password=)[^&]*", "$1***");

        return redacted;
    }

    public static void log(int level, String tag, String logMessage, Throwable throwable) {
        // Unlike the three-argument overload, a null throwable means nothing is logged at all,
        // while null tag and message get placeholders.
        if (throwable == null) {
            return;
        }

        if (tag == null) {
            tag = "null tag";
        }

        if (logMessage == null) {
            logMessage = "null msg";
        }

        logMessage = redact(logMessage);

        // Levels other than INFO, ERROR and WARN, such as VERBOSE or DEBUG, are written at info
        // level.
        switch (level) {
            case Log.INFO:
                Log.i(tag, logMessage, throwable);
                break;
            case Log.ERROR:
                Log.e(tag, logMessage, throwable);
                break;
            case Log.WARN:
                Log.w(tag, logMessage, throwable);
                break;
            default:
                Log.i(tag, logMessage, throwable);
                break;
        }

        // Don't display debug in crashlytics
        if (level != Log.DEBUG) {
            FirebaseCrashlytics.getInstance().log(tag + " " + logMessage);
        }
        // Every call records the exception and triggers an upload of unsent reports, whatever the
        // level, including DEBUG.
        FirebaseCrashlytics.getInstance().recordException(throwable);
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    /**
     * Get the current class and method name.
     *
     * @return "[File name.line number].Function name"
     */
    private static String getClassAndMethodName() {
        // On Android, frames 0 and 1 belong to the stack-trace call, 2 to this method and 3 to the
        // public wrapper, so 4 is the wrapper's caller. Calling this from any other depth names
        // the wrong frame. A result looks like "[Foo.java.42].bar".
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        return "[" + stackTraceElement.getFileName() + "." + stackTraceElement.getLineNumber() + "]." + stackTraceElement.getMethodName();
    }
}
