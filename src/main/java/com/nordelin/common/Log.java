/*
 * Writes messages to Android's logcat under one fixed tag, gated by a process-wide level that
 * starts at SILENT, so nothing is written until setLevel raises it.
 */
package com.nordelin.common;

import com.nordelin.ads.ErrorCode;

public class Log {
    private static final String LOGTAG = "NordeLin";

    /**
     * The check compareTo(...) > -1 means the current level is at or above the call's level in
     * declaration order, for example WARNING (2) against DEBUG (3) gives -1, so d is suppressed
     * while w and e print.
     */
    private static Level sLevel = Level.SILENT;

    public static void setLevel(Level level) {
        sLevel = level;
    }

    public static int d(String text) {
        return d(text, null);
    }

    public static int d(String text, Throwable throwable) {
        if (sLevel.compareTo(Level.DEBUG) > -1) {
            return android.util.Log.d(LOGTAG, text, throwable);
        } else {
            // -1 tells the caller the message was suppressed.
            return -1;
        }
    }

    public static int w(String text) {
        return w(text, null);
    }

    public static int w(String text, Throwable throwable) {
        if (sLevel.compareTo(Level.WARNING) > -1) {
            return android.util.Log.w(LOGTAG, text, throwable);
        } else {
            return -1;
        }
    }

    public static int e(ErrorCode errorCode) {
        return e(errorCode, null);
    }

    public static int e(ErrorCode errorCode, Throwable throwable) {
        if (sLevel.compareTo(Level.ERROR) > -1) {
            // The error code's toString() becomes the log message.
            return android.util.Log.e(LOGTAG, errorCode.toString(), throwable);
        } else {
            return -1;
        }
    }



    /**
     * The declaration order sets verbosity, from fewest messages to most.
     */
    public enum Level {
        SILENT, ERROR, WARNING, DEBUG
    }
}
