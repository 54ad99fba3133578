/*
 * The level is a constant with no setter, so it cannot change while the app runs.
 */
package jp.co.weltalin.android.ads.util;

import android.util.Log;

/**
 * SDKのログ出力レベル。YJAdLoggerはこのレベル以上のログのみ出力する(Log.WARN)。
 */
public class YJAdSdkLogLevel {

    private static final int logLevel = Log.WARN;

    public static int getLogLevel() {
        return logLevel;
    }
}
