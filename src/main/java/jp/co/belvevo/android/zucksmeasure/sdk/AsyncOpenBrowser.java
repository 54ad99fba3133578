/*
 * Background job for one conversion attempt. It stops if the local status table already says
 * measured. Otherwise it checks connectivity, asks the server for a notice URL template, fills its
 * placeholders with program code, a hash, a timestamp and version strings, and opens the result in
 * a browser. The DAO stays open for the whole run and is closed in finally.
 */
package jp.co.belvevo.android.zucksmeasure.sdk;

import android.content.Context;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import jp.co.belvevo.android.zucksmeasure.constants.BelvevoMeasureConstants;
import jp.co.belvevo.android.zucksmeasure.db.BelvevoMeasureStatusDao;
import jp.co.belvevo.android.zucksmeasure.util.BelvevoMeasureUtil;

public final class AsyncOpenBrowser extends Thread {

    /**
     * プログラムコード
     */
    public String programCode;

    /**
     * シークレットキー
     */
    public String secretKey;

    /**
     * コンテキスト
     */
    public Context context;

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     * @param programCode
     *            プログラムコード
     * @param secretKey
     *            シークレットキー
     */
    public AsyncOpenBrowser(Context context, String programCode, String secretKey) {

        this.context = context;
        this.programCode = programCode;
        this.secretKey = secretKey;

    }

    @Override
    public void run() {
        BelvevoMeasureStatusDao dao = new BelvevoMeasureStatusDao(this.context);
        try {
            // DB処理
            dao.open();
            // 計測済か判定
            if (dao.isMeasured()) {
                // When already measured, nothing is logged or sent; finally still closes the
                // connection.
                return;
            }
            BelvevoMeasureUtil.log(context, BelvevoMeasureConstants.LOG_TAG, BelvevoMeasureConstants.RESULT_CODE_MEASURE_START);

            // ネットワーク疎通判定
            if (!BelvevoMeasureUtil.isNetworkAvailable(context)) {
                BelvevoMeasureUtil.log(context, BelvevoMeasureConstants.LOG_TAG,
                        BelvevoMeasureConstants.RESULT_CODE_HTTP_NETWORK_UNAVAILABLE);
                return;
            }

            // 通知URL
            String url = BelvevoMeasureUtil.getNoticeURL(this.context, this.programCode, this.secretKey);
            // getNoticeURL returns empty on HTTP failure, on a non-OK status, or when the reply
            // lacks a URL, so the browser opens only for an OK reply that carries a URL.
            if (url != null && !url.equals("")) {
                // リクエスト日時（秒）
                String t = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                // プログラムコード
                String repProgramCode = "%%pc%%";
                // ハッシュ値
                String repHash = "%%hs%%";
                // 登録日時
                String repRequestTimeStamp = "%%t%%";
                // SDKバージョン
                String repSdkVersion = "%%sv%%";
                // OSバージョン
                String repOsVersion = "%%ov%%";
                // アプリのバージョン名
                String repAppVersionName = "%%av%%";

                // Each replace swaps every occurrence of its placeholder; a template without a
                // given placeholder is unchanged by that step.
                url = url.replace(repProgramCode, this.programCode);
                // This hash covers program code, request seconds and secret key joined together,
                // unlike the one sent when fetching the URL, which omits the time; the same t
                // fills the timestamp placeholder so the two match.
                url = url.replace(repHash, BelvevoMeasureUtil.getHash(this.programCode + t + this.secretKey));
                url = url.replace(repRequestTimeStamp, t);
                url = url.replace(repSdkVersion, BelvevoMeasureConstants.SDK_VERSION);
                url = url.replace(repOsVersion, Build.VERSION.RELEASE);
                url = url.replace(repAppVersionName, BelvevoMeasureUtil.getVersionName(context));

                // The end code is logged only after startActivity returns.
                BelvevoMeasureUtil.openURL(context, url);
                BelvevoMeasureUtil.log(context, BelvevoMeasureConstants.LOG_TAG, BelvevoMeasureConstants.RESULT_CODE_MEASURE_END);
            }
        } finally {
            if (dao != null) {
                dao.close();
            }
        }
    }
}
