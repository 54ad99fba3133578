/*
 * Writes SDK messages to Logcat under a single tag, skipping any whose priority is below the level
 * from YJAdSdkLogLevel.getLogLevel().
 */
package jp.co.weltalin.android.ads.util;

import android.util.Log;

/**
 * ログの出力処理を行うクラス。
 * ログの出力先はLogcat。
 */
public class YJAdLogger
{
    public static int debug(String message)
    {
        return log(Log.DEBUG, message, null);
    }

    public static int warn(String message)
    {
        return log(Log.WARN, message, null);
    }

    public static int error(String message)
    {
        return log(Log.ERROR, message, null);
    }

    private static int log(int kind, String message, Throwable ex)
    {
        int result = -1;
        // Log priorities rise from VERBOSE (2) to ERROR (6). With a configured level of 5 (WARN),
        // debug at 3 is skipped and returns -1, while error at 6 is written and returns Log's byte
        // count.
        if (YJAdSdkLogLevel.getLogLevel() <= kind)
        {
            switch (kind)
            {
                case Log.VERBOSE:
                    result = Log.v("YJAdSDK", message, ex);
                    break;

                case Log.DEBUG:
                    result = Log.d("YJAdSDK", message, ex);
                    break;

                case Log.INFO:
                    result = Log.i("YJAdSDK", message, ex);
                    break;

                case Log.WARN:
                    result = Log.w("YJAdSDK", message, ex);
                    break;

                case Log.ERROR:
                    result = Log.e("YJAdSDK", message, ex);
                    break;

                default:
                    // An unknown kind is reported here but still returns -1.
                    Log.e("YJAdSDK", "Not valid prameter kind : " + kind);
            }
        }

        return result;
    }
}
