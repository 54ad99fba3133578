package jp.co.belvevo.android.zucksmeasure.util;

/**
 *
 * ログ出力クラス。
 * 
 *
 */
public final class BelvevoMeasureLog {

    /**
     * 出力抑止コード。
     */
    public static final int SUPPRESS = 8;

    /**
     * トレースコード。
     */
    public static final int VERBOSE = 2;

    /**
     * デバッグコード。
     */
    public static final int DEBUG = 3;

    /**
     * 情報コード。
     */
    public static final int INFO = 4;

    /**
     * 警告コード。
     */
    public static final int WARN = 5;

    /**
     * エラーコード。
     */
    public static final int ERROR = 6;

    /**
     * アサートコード。
     */
    public static final int ASSERT = 7;

    /**
     * ログの設定レベル。
     */
    private static int LOG_LEVEL = SUPPRESS;

    /**
     * 詳細ログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @return byte数
     */
    public static int v(String tag, String msg) {
        // Returns 0 when the message is suppressed; otherwise it returns what android.util.Log
        // returns.
        return !isLoggable(VERBOSE) ? 0 : android.util.Log.v(tag, msg);
    }

    /**
     * 詳細ログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @param tr
     *            例外
     * @return byte数
     */
    public static int v(String tag, String msg, Throwable tr) {
        return !isLoggable(VERBOSE) ? 0 : android.util.Log.v(tag, msg, tr);
    }

    /**
     * デバッグログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @return byte数
     */
    public static int d(String tag, String msg) {
        return !isLoggable(DEBUG) ? 0 : android.util.Log.d(tag, msg);
    }

    /**
     * デバッグログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @param tr
     *            例外
     * @return byte数
     */
    public static int d(String tag, String msg, Throwable tr) {
        return !isLoggable(DEBUG) ? 0 : android.util.Log.d(tag, msg, tr);
    }

    /**
     * 情報ログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @return byte数
     */
    public static int i(String tag, String msg) {
        return !isLoggable(INFO) ? 0 : android.util.Log.i(tag, msg);
    }

    /**
     * 情報ログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @param tr
     *            例外
     * @return byte数
     */
    public static int i(String tag, String msg, Throwable tr) {
        return !isLoggable(INFO) ? 0 : android.util.Log.i(tag, msg, tr);
    }

    /**
     * 警告ログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @return byte数
     */
    public static int w(String tag, String msg) {
        return !isLoggable(WARN) ? 0 : android.util.Log.w(tag, msg);
    }

    /**
     * 警告ログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @param tr
     *            例外
     * @return byte数
     */
    public static int w(String tag, String msg, Throwable tr) {
        return !isLoggable(WARN) ? 0 : android.util.Log.w(tag, msg, tr);
    }

    /**
     * 警告ログを出力する。
     *
     * @param tag
     *            タグ
     * @param tr
     *            例外
     * @return byte数
     */
    public static int w(String tag, Throwable tr) {
        return !isLoggable(WARN) ? 0 : android.util.Log.w(tag, tr);
    }

    /**
     * エラーログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @return byte数
     */
    public static int e(String tag, String msg) {
        return !isLoggable(ERROR) ? 0 : android.util.Log.e(tag, msg);
    }

    /**
     * エラーログを出力する。
     *
     * @param tag
     *            タグ
     * @param msg
     *            メッセージ
     * @param tr
     *            例外
     * @return byte数
     */
    public static int e(String tag, String msg, Throwable tr) {
        return !isLoggable(ERROR) ? 0 : android.util.Log.e(tag, msg, tr);
    }

    /**
     * 設定ログレベルを変更する。
     *
     * <p>直接使わない。デバッグ用途。</p>
     *
     * @param level
     *            ログレベル
     */
    public static void setLevel(int level) {
        // This is a static field shared by all callers. BelvevoMeasureUtil.log writes at INFO, so
        // its messages only appear at INFO or lower.
        LOG_LEVEL = level;
    }

    /**
     * 出力制限判定
     *
     * @param level
     *            判定ログレベル
     * @return true:出力 false:非出力
     */
    private static boolean isLoggable(int level) {
        // A message is printed when its level is at or above LOG_LEVEL. For example,
        // setLevel(INFO) prints i, w and e but not v or d.
        if (LOG_LEVEL <= level) {
            return true;
        } else {
            return false;
        }
    }
}
