/*
 * Static helpers behind the conversion flow: a connectivity check, an HTTP GET that asks the
 * server for a notice URL and parses its JSON reply, SHA-256 hex hashing, app version lookup,
 * opening a URL through a view intent, and logging whose text comes from locale-specific property
 * files in the app's assets. parseJson also writes the measured row when the server answers END.
 * All output passes the log class's level gate, whose default level is above every level used, so
 * nothing prints unless that level is lowered.
 */
package jp.co.belvevo.android.zucksmeasure.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.belvevo.android.zucksmeasure.constants.BelvevoMeasureConstants;
import jp.co.belvevo.android.zucksmeasure.db.BelvevoMeasureStatusDao;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class BelvevoMeasureUtil {

    /**
     * ネットワークの状態を確認する
     *
     * @param context
     *            コンテキスト
     * @return ネットワーク状態正常なら true、それ以外は false
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network yields null, which counts as unavailable rather than throwing.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * URL遷移を行う
     *
     * @param context
     *            コンテキスト
     * @param url
     *            遷移先URL
     */
    public static void openURL(Context context, String url)
    {
        // 遷移先URL
        log(context, BelvevoMeasureConstants.LOG_TAG, "open URL", url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        // NO_HISTORY keeps the opened activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * 通知URLを取得する。
     *
     * @param context
     *            コンテキスト
     * @param programCode
     *            プログラムコード
     * @param secretKey
     *            シークレットキー
     * @return 通知URL（取得できない場合は空文字）
     */
    public static String getNoticeURL(Context context, String programCode, String secretKey)
    {

        // 通知URL（デフォルトは空文字）
        String noticeUrl = "";

        // タイムスタンプ
        String t = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        // ハッシュ値
        String hs = getHash(programCode + secretKey);

        // A fresh client for each call; its connection manager is shut down in finally, so nothing
        // is kept between calls.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String param = "";
        // リクエストパラメータ
        String url = BelvevoMeasureConstants.REQUEST_URL;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The hash here covers only program code plus secret key, with no timestamp, while t
        // travels as its own parameter.
        params.add(new BasicNameValuePair("pc", programCode));
        params.add(new BasicNameValuePair("hs", hs));
        params.add(new BasicNameValuePair("t", t));
        params.add(new BasicNameValuePair("sv", BelvevoMeasureConstants.SDK_VERSION));
        params.add(new BasicNameValuePair("ov", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("av", getVersionName(context)));
        // エンコードされたリクエストパラメータ
        param = URLEncodedUtils.format(params, HTTP.UTF_8);
        // The encoded query is appended directly, so the base URL must already end with the query
        // separator, as the default does. With program code ab and app version 1.0, the query
        // starts pc=ab&hs= and ends av=1.0.
        url += param;
        HttpGet get = new HttpGet(url);

        HttpParams networkParams = new BasicHttpParams();
        // Connect and read timeouts both use the same 3000 ms value.
        HttpConnectionParams.setConnectionTimeout(networkParams, BelvevoMeasureConstants.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(networkParams, BelvevoMeasureConstants.CONNECTION_TIMEOUT);
        httpClient.setParams(networkParams);

        try {
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                noticeUrl = parseJson(context, entity);
            }
        } catch (Exception e) {
            // Any exception from the request or parsing is logged here and leaves noticeUrl empty,
            // including a database failure in the END branch.
            error(context, BelvevoMeasureConstants.LOG_TAG, BelvevoMeasureConstants.RESULT_CODE_HTTP_GET_NOTICE_URL_FAILED, e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return noticeUrl;
    }

    /**
     * レスポンスのJSONからステータスと通知URLを取得するメソッド。
     *
     * @param context
     *            コンテキスト
     * @param entity
     *            HttpEntity
     * @return URL
     * @throws SAXException
     *             SAXException
     * @throws IOException
     *             IOException
     * @throws ParserConfigurationException
     *             ParserConfigurationException
     */
    private static String parseJson(Context context, HttpEntity entity) throws SAXException, IOException,
            ParserConfigurationException {
        String keyStatus = "status";
        String keyNoticeUrl = "noticeUrl";
        // ステータス（デフォルトは空文字）
        String status = "";
        // 通知URL（デフォルトは空文字）
        String noticeUrl = "";
        String strJson = "";
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        entity.writeTo(outstream);
        // The bytes are decoded with the platform default charset.
        strJson = outstream.toString();

        // JSONのパース処理。
        try {
            JSONObject oJson = new JSONObject(strJson);
            // status is read before noticeUrl. A reply such as {"status":"OK"} keeps status OK but
            // throws on the missing URL key, which leaves noticeUrl empty and leads to the no-URL
            // log. Unparsable text leaves both empty and takes the not-needed branch.
            status = oJson.getString(keyStatus);
            noticeUrl = oJson.getString(keyNoticeUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log(context, BelvevoMeasureConstants.LOG_TAG, "Response Status", status);
        if (status.equals(BelvevoMeasureConstants.STATUS_OK)) { // 対象
            log(context, BelvevoMeasureConstants.LOG_TAG, BelvevoMeasureConstants.RESULT_CODE_NEED_MEASURE);
            log(context, BelvevoMeasureConstants.LOG_TAG, keyNoticeUrl, noticeUrl);
            if (noticeUrl == null || noticeUrl.equals("")) {
                log(context, BelvevoMeasureConstants.LOG_TAG, BelvevoMeasureConstants.RESULT_CODE_HTTP_NO_NOTICE_URL);
            }
        } else { // 対象外
            // END writes the measured row, so later runs stop at the isMeasured check; NG or any
            // other value only logs and returns empty.
            if (status.equals(BelvevoMeasureConstants.STATUS_END)) {
                // 計測済へ変更する
                BelvevoMeasureStatusDao dao = new BelvevoMeasureStatusDao(context);
                dao.open();
                dao.setMeasured();
                dao.close();
            }
            log(context, BelvevoMeasureConstants.LOG_TAG, BelvevoMeasureConstants.RESULT_CODE_NOT_NEED_MEASURE);
            // Clears any URL the reply carried, so callers never open one for a non-OK status.
            noticeUrl = "";
        }
        return noticeUrl;
    }

    /**
     * byteの配列を16進数の文字列に変換するメソッド
     *
     * @param bytes
     *            byte数値
     * @return 文字列
     */
    private static String bytesToHexString(byte[] bytes)
    {
        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF maps signed bytes to 0 through 255, so byte -1 becomes ff. A
            // single digit gets a leading zero, so 10 gives 0a, and every byte yields two
            // characters.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1)
            {
                stringBuffer.append('0');
            }
            stringBuffer.append(hex);
        }

        return stringBuffer.toString();
    }

    /**
     * 入力文字列から16進数のSHA256ハッシュ文字列を生成するメソッド
     *
     * @param value
     *            文字列
     * @return SHA-256ハッシュ文字列
     */
    public static String getHash(String value)
    {
        String retStr = "";
        MessageDigest md;
		try {
			// SHA-256 gives 32 bytes, hence a 64-character lowercase hex string; if the algorithm
			// is unavailable, an empty string is returned.
			md = MessageDigest.getInstance("SHA-256");
	        // getBytes uses the platform default charset, so the hash of non-ASCII input depends
	        // on the device setting.
	        md.update(value.getBytes());

	        retStr = bytesToHexString(md.digest());
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}


        return retStr;
    }

    /**
     * Androidに記述されている、バージョン名を取得する。
     *
     * @param context
     *            コンテキスト
     *
     * @return バージョン名
     */
    public static String getVersionName(Context context)
    {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        PackageInfo packageInfo;
        try
        {
            // If the package lookup fails, the empty default is returned.
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
        }

        return versionName;
    }

    /** プロパティファイル */
    private static Properties prop = new Properties();

    /**
     * 詳細ログを出力する。
     *
     * @param context
     *            コンテキスト
     * @param tag
     *            タグ
     * @param key
     *            プロパティクラスのキー
     */
    public static void log(Context context, String tag, String key) {
        String ret = getMessage(context, key);
        if (ret != null) {
            BelvevoMeasureLog.i(tag, ret);
        }
    }

    /**
     * 詳細ログを出力する。
     *
     * @param context
     *            コンテキスト
     * @param tag
     *            タグ
     * @param key
     *            プロパティクラスのキー
     * @param tr
     *            例外
     */
    public static void log(Context context, String tag, String key, Throwable tr) {
        String message = getMessage(context, key);
        // The message, the exception type and the exception message are joined with colons at info
        // level.
        BelvevoMeasureLog.i(tag, message + ":" + tr.toString() + ":" + tr.getMessage());
    }

    /**
     * 詳細ログを出力する。
     *
     * @param context
     *            コンテキスト
     * @param tag
     *            タグ
     * @param key
     *            プロパティクラスのキー
     * @param value
     *            メッセージに込める値
     */
    public static void log(Context context, String tag, String key, String value) {
        String message = getMessage(context, key);
        // The value follows a colon. For example, key Response Status with value OK logs [Response
        // Status], then the property text if any, then :OK.
        BelvevoMeasureLog.i(tag, message + ":" + value);
    }

    /**
     * エラーログを出力する。
     *
     * @param context
     *            コンテキスト
     * @param tag
     *            タグ
     * @param key
     *            プロパティクラスのキー
     */
    public static void error(Context context, String tag, String key) {
        String ret = getMessage(context, key);
        if (ret != null) {
            BelvevoMeasureLog.e(tag, ret);
        }
    }

    /**
     * エラーログを出力する。
     *
     * @param context
     *            コンテキスト
     * @param tag
     *            タグ
     * @param key
     *            プロパティクラスのキー
     * @param tr
     *            例外
     */
    public static void error(Context context, String tag, String key, Throwable tr) {
        String message = getMessage(context, key);
        // Same layout as the info variant, but at error level.
        BelvevoMeasureLog.e(tag, message + ":" + tr.toString() + ":" + tr.getMessage());
    }

    /**
     * エラーログを出力する。
     *
     * @param context
     *            コンテキスト
     * @param tag
     *            タグ
     * @param key
     *            プロパティクラスのキー
     * @param value
     *            メッセージに込める値
     */
    public static void error(Context context, String tag, String key, String value) {
        String message = getMessage(context, key);
        BelvevoMeasureLog.e(tag, message + ":" + value);
    }

    /**
     * プロパティクラスからメッセージを取得する。
     *
     * @param context
     *            コンテキスト
     * @param key
     *            プロパティクラスのキー
     * @return ログ用メッセージ
     */
    public static String getMessage(Context context, String key) {
        String ret = null;
        InputStream in = null;
        try {
        	ret = "";
            // Only an exact match with the Japan locale (Japanese language, JP country) picks the
            // Japanese file; every other locale, including Japanese with no country, uses English.
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                in = context.getResources().getAssets().open(BelvevoMeasureConstants.MSG_FILE_JP);
            } else {
                in = context.getResources().getAssets().open(BelvevoMeasureConstants.MSG_FILE_EN);
            }
            // The shared Properties object is loaded again on each call and never cleared, so
            // after a locale change, keys found only in the earlier file stay visible.
            prop.load(in);
            if (prop.getProperty(key) != null) {
            	ret = prop.getProperty(key);
            }
            // The key is always prefixed in brackets, so a missing key such as 3001 gives just
            // [3001] rather than null.
            ret = "[" + key + "]" +ret;
        } catch (Exception e) {
            // A missing asset or read failure returns an empty string and logs through the log
            // class directly rather than through this method.
            BelvevoMeasureLog.e(BelvevoMeasureConstants.LOG_TAG, BelvevoMeasureConstants.RESULT_CODE_FILE_EMPTY, e);
            ret = "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }
}
