/*
 * Chooses the HTTP backend by platform version and runs one request through HttpRequestRunner. It
 * returns null when the app lacks the INTERNET permission or when the URL cannot be prepared;
 * otherwise it returns the runner's HttpResult.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;

import jp.co.weltalin.android.ads.util.YJAdLogger;

public class HttpRequestSender {

    /**
     * Send request with HttpClient or HttpConnection
     * 
     * @param context
     *            Context
     * @param method
     *            メソッド種別
     * @param url
     *            URL
     * @param headers
     *            ヘッダ
     * @return HttpResult
     */
    public static HttpResult send(Context context, int method, String url, HashMap<String, String> headers) {

        HttpResult result = null;

        if (!hasInternetPermission(context)) {
            YJAdLogger.warn("Failed to request.");
            YJAdLogger.warn("Missing permission: INTERNET");

        } else {

            HttpRequestRunner runner;

            // API 8 (Froyo) and below use HttpClientRequest; API 9 and up use
            // UrlConnectionRequest.
            if (isLegacySdk(Build.VERSION.SDK_INT)) {
                runner = new HttpRequestRunner(new HttpClientRequest(method, url, headers));
            } else {
                runner = new HttpRequestRunner(new UrlConnectionRequest(method, url, headers));
            }

            result = runner.execute();
        }

        return result;
    }

    private static boolean hasInternetPermission(Context context) {
        // Checks the permission for the calling process, or for this app itself when not inside an
        // IPC call.
        int res = context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isLegacySdk(int sdk) {

        return (sdk <= Build.VERSION_CODES.FROYO);
    }

}
