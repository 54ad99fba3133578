package jp.co.weltalin.android.ads.util;

import android.util.Log;

/**
 * SDKのログ出力レベル。YJAdLoggerはこのレベル以上のログのみ出力する(初期値はLog.WARN)。
 */
public class YJAdSdkLogLevel {

    private static volatile int logLevel = Log.WARN;

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
