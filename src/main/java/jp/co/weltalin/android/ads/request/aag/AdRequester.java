/*
 * Builds a GET URL from the ad unit, the debug flag, optional user attributes and the entry point,
 * adds User-Agent and bearer-token headers, and sends the request on a new thread. A 200 reply
 * with a body is parsed into an AdResponse; any other reply ends in onFailure. The base URL can be
 * replaced through the system property aag.AD_REQUEST_URL, which is read again on every request.
 */
package jp.co.weltalin.android.ads.request.aag;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdLinkData;
import jp.co.weltalin.android.ads.data.AdPair;
import jp.co.weltalin.android.ads.util.UserAgentProvider;
import jp.co.weltalin.android.ads.util.YJAdLogger;
import jp.co.weltalin.android.ads.util.httprequest.HttpRequestSender;
import jp.co.weltalin.android.ads.util.httprequest.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AAGへ広告をリクエストするクラス。通信はワーカースレッドで行い、結果をコールバックで返す。
 */
public class AdRequester {

    private static final String AD_REQUEST_URL = "https://aag.example/v1/ad";

    /**
     * User attributes travel in AdLinkData. A missing ad type fails the request like a bad body.
     */
    public static void requestAd(final Context context, String adUnitId, String accessToken, AdLinkData userAttributes,
            boolean debug, final AdRequestCallback callback, String targetEntryPoint) {
        // Initialised here because the User-Agent header below is read from the provider.
        UserAgentProvider.init(context);

        List<AdPair> params = new ArrayList<AdPair>();
        params.add(new AdPair("adunit", adUnitId));
        params.add(new AdPair("debug", debug ? "1" : "0"));
        // With no attributes object, no attribute pairs are added; null attribute values are added
        // but then dropped by buildQuery.
        if (userAttributes != null) {
            params.add(new AdPair("age", userAttributes.getAge()));
            params.add(new AdPair("gender", userAttributes.getGender()));
            params.add(new AdPair("area", userAttributes.getArea()));
        }
        params.add(new AdPair("tep", targetEntryPoint));
        // Example: adunit "u1", debug false, no attributes and a null tep give base +
        // "?adunit=u1&debug=0"; tep is left out because its value is null.
        final String url = System.getProperty("aag.AD_REQUEST_URL", AD_REQUEST_URL) + "?" + buildQuery(params);

        final HashMap<String, String> headers = new HashMap<String, String>();
        // The header is left out when the provider has no user agent.
        if (UserAgentProvider.getUserAgent() != null) {
            headers.put("User-Agent", UserAgentProvider.getUserAgent());
        }
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }

        // Android does not allow network I/O on the main thread, so the request runs here and the
        // callback is called on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdResponse response = null;
                HttpResult result = HttpRequestSender.send(context, 1, url, headers);
                // A null result, a non-200 status or a null body all leave response null, which
                // leads to onFailure.
                if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK && result.getBody() != null) {
                    try {
                        response = new AdResponse(new JSONObject(result.getBody()));
                    } catch (JSONException e) {
                        YJAdLogger.warn("Invalid AAG response : " + e);
                    }
                }
                if (response == null || response.getAdType() == null) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(response);
                }
            }
        }).start();
    }

    // Pairs with a null value are left out.
    private static String buildQuery(List<AdPair> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (AdPair pair : params) {
                if (pair.getValue() != null) {
                    // Each value is percent-encoded as UTF-8 form data, so a space becomes "+" and
                    // "&" becomes "%26"; keys are added as they are. A separator is added only
                    // once the query already has content.
                    query.append(query.length() == 0 ? "" : "&").append(pair.getKey()).append('=')
                            .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this path is not expected; if it ran, the query built so
            // far would be returned.
            YJAdLogger.error(e.toString());
        }
        return query.toString();
    }
}
