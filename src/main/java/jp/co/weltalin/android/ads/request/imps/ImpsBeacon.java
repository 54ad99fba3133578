/*
 * Builds the headers on the calling thread, then sends one GET per call on a new thread and only
 * logs the outcome. Impression beacons and InstallCheckBeacon's package-list beacon both pass
 * through here, the latter with no cookies and so with no Cookie header.
 */
package jp.co.weltalin.android.ads.request.imps;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.util.UserAgentProvider;
import jp.co.weltalin.android.ads.util.YJAdLogger;
import jp.co.weltalin.android.ads.util.httprequest.HttpRequestSender;
import jp.co.weltalin.android.ads.util.httprequest.HttpResult;

/**
 * ビーコンを送信するクラス。呼び出し元はメインスレッドなので、送信はワーカースレッドで行う。
 */
public class ImpsBeacon {

    /**
     * Fire-and-forget GET of url with the User-Agent and, when cookies is non-null, a Cookie
     * header of its non-null values. The result is only logged.
     */
    public static void sendBeacon(final Context context, final String url, HashMap<String, String> cookies) {
        // Initialised here because the User-Agent header below is read from the provider.
        UserAgentProvider.init(context);
        final HashMap<String, String> headers = new HashMap<String, String>();
        if (UserAgentProvider.getUserAgent() != null) {
            headers.put("User-Agent", UserAgentProvider.getUserAgent());
        }
        if (cookies != null) {
            // Example: {"bc2":"x","yc":null,"tc":"1"} gives "bc2=x; tc=1", though HashMap order
            // may differ; null entries are skipped and values are not encoded.
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (e.getValue() != null) {
                    cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
                }
            }
            // A map whose values are all null still adds an empty Cookie header.
            headers.put("Cookie", cookie.toString());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResult result = HttpRequestSender.send(context, 1, url, headers);
                // A null result is logged as "failed"; any HTTP status, error codes included, is
                // only logged.
                YJAdLogger.debug("Beacon : " + url + " : " + (result == null ? "failed" : result.getStatusCode()));
            }
        }).start();
    }
}
