/*
 * Constants for the measurement code: the message property file names used by the logging helpers,
 * the SQLite name and version, stored status values, the HTTP timeout and base request URL, the
 * SDK version sent to the server, response statuses, and result codes.
 */
package jp.co.belvevo.android.zucksmeasure.constants;

public class BelvevoMeasureConstants {

    // 計測ログファイルの名称
    public static final String MSG_FILE_JP ="belvevo_measure_log_message_jp.properties";
    public static final String MSG_FILE_EN ="belvevo_measure_log_message_en.properties";

    // ログタグ用
    public static final String LOG_TAG = "jp.zo.belvevo.android.zucksmeasure";

    /** DB */
    // DB名
    public static final String DB_NAME = "belvevo_measure_sdk.sqlite";
    // DBバージョン
    public static final int DB_VERSION = 1;

    // 計測判定用
    public static final int MEASURE_STATUS_YES = 1;
    /**
     * setMeasured inserts the yes value, and isMeasured treats any other stored value as not
     * measured.
     */
    public static final int MEASURE_STATUS_NO = 0;

    // 接続タイムアウト
    public static final int CONNECTION_TIMEOUT = 3000;

    // デフォルトリクエストURL
    public static final String REQUEST_URL = System.getProperty("constants.REQUEST_URL", "http://measure.example/zm/b/?");

    // リクエストパラメータ
    public static final String REQUEST_PARAM_KEY_URL = "url";
    public static final String REQUEST_PARAM_KEY_CODE = "code";
    
    // SDKバージョン
    public static final String SDK_VERSION = "2.0.0";

    // レスポンスステータス
    public static final String STATUS_OK = "OK";
    /**
     * Compared exactly with the reply's status field: OK yields a URL, END writes the measured
     * row, and NG or anything else yields an empty URL.
     */
    public static final String STATUS_NG = "NG";
    public static final String STATUS_END = "END";

    // 処理結果コード
    public static final String RESULT_CODE_DB_CONNECTION_INVALID = "1001";
    /**
     * Result codes are passed as property keys to the message lookup, so a code with no entry logs
     * as just the bracketed code.
     */
    public static final String RESULT_CODE_DB_ALREADY_MEASURED = "1002";
    public static final String RESULT_CODE_FILE_EMPTY = "2001";
    public static final String RESULT_CODE_HTTP_NETWORK_UNAVAILABLE = "3001";
    public static final String RESULT_CODE_HTTP_GET_NOTICE_URL_FAILED = "3002";
    public static final String RESULT_CODE_HTTP_NO_NOTICE_URL = "3003";
    public static final String RESULT_CODE_MEASURE_START = "4001";
    public static final String RESULT_CODE_MEASURE_END = "4002";
    public static final String RESULT_CODE_NEED_MEASURE = "4003";
    public static final String RESULT_CODE_NOT_NEED_MEASURE = "4004";

}
