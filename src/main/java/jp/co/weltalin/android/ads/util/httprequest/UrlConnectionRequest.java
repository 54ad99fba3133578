/*
 * Performs one GET or POST through HttpURLConnection, as a handler that HttpRequestRunner drives
 * step by step. prepareUrl opens the connection, and setHeaders and setTimeouts configure it
 * before perform connects. The getters and readers then copy status, reason, headers and body into
 * fields that toResult returns as an HttpResult. Errors are logged rather than thrown, so a failed
 * step leaves its field at -1 or null. close leaves the connection as it is.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.co.weltalin.android.ads.util.StringMasker;
import jp.co.weltalin.android.ads.util.YJAdLogger;

public class UrlConnectionRequest implements HttpRequestHandler {

    /**
     * A value of 1 selects GET and 2 selects POST in setTimeouts; any other value is rejected
     * there.
     */
    private int method = 0;
    private String url = null;
    private HashMap<String, String> headers = null;

    // Response parameter
    private int statusCode = -1;
    private String reasonPhrase = null;
    private HashMap<String, String> responseHeaders = null;
    private String responseBody = null;

    /**
     * Created in prepareUrl and used by every later step.
     */
    private HttpURLConnection connection = null;

    /**
     * HttpRequestクラス
     * 
     * @param method
     *            メソッド種別
     * @param url
     *            URL
     * @param headers
     *            ヘッダ
     */
    public UrlConnectionRequest(int method, String url, HashMap<String, String> headers) {

        this.method = method;
        this.url = url;
        this.headers = headers;
    }

    /**
     * Open
     */
    @Override
    public void open() {

        YJAdLogger.debug("HTTP Request with : HttpURLConnection");
    }

    /**
     * Prepare URL
     * 
     * @return URL
     */
    @Override
    public String prepareUrl() {

        URL urlObj;

        String resultUrl = null;

        // A null or malformed URL returns null, which makes the runner stop and return no result.
        if (this.url != null) {
            try {
                urlObj = new URL(url);
            } catch (MalformedURLException e) {
                YJAdLogger.error("Invalid request URL : " + this.url);
                YJAdLogger.error(e.toString());
                return resultUrl;

            }
        } else {
            return resultUrl;
        }

        try {
            if (isHttps(url)) {
                connection = (HttpsURLConnection) urlObj.openConnection();

            } else {
                connection = (HttpURLConnection) urlObj.openConnection();
            }
        } catch (IOException e) {
            YJAdLogger.error("Failed to create connect instance");
            YJAdLogger.error(e.toString());
        }

        resultUrl = url;

        return resultUrl;
    }

    /**
     * Set request method and timeout
     */
    @Override
    public void setTimeouts() {
        try {
            // The method must be set before perform calls connect, and the runner's call order
            // ensures this. An invalid code is logged, and the connection keeps its default
            // method, GET.
            switch (method) {
                case 1:
                    connection.setRequestMethod("GET");
                    break;

                case 2:
                    connection.setRequestMethod("POST");
                    break;

                default:
                    throw new ProtocolException("Invalid method");
            }

        } catch (ProtocolException e) {
            YJAdLogger.warn("Failed to init");
            YJAdLogger.warn(e.toString());
        }

        // The connect timeout is 20000 ms (20 s), and it is applied even when the method was
        // rejected.
        connection.setConnectTimeout(20000);
    }

    /**
     * Set Request Headers
     */
    @Override
    public void setHeaders() {

        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {

                // Request properties must be set before connecting, and the runner calls this
                // before perform.
                connection.setRequestProperty(e.getKey(), e.getValue());

                // Authorization is logged masked from offset 15, which is the seven characters of
                // "Bearer " plus eight.
                if (e.getKey().equals("Authorization")) {
                    String maskedValue = StringMasker.maskFrom(e.getValue(), HttpRequestHandler.BEARER_PREFIX_LENGTH + 8);
                    YJAdLogger.debug(e.getKey() + " : " + maskedValue);
                } else {
                    YJAdLogger.debug(e.getKey() + " : " + e.getValue());
                }
            }
        }
    }

    /**
     * HTTP Request execute
     */
    @Override
    public void perform() {

        // A failed connect is only logged, not rethrown, so the runner still calls the getters and
        // readers.
        try {
            // 接続
            connection.connect();
        } catch (IOException e) {
            YJAdLogger.warn("Failed to connect");
            YJAdLogger.warn(e.toString());
        }
    }

    /**
     * Get status code
     * 
     * @return statusCode
     */
    @Override
    public int getStatusCode() {

        int resultCode = -1;

        if (connection != null) {
            try {
                // Stored in the field so toResult can report it, since toResult never queries the
                // connection itself.
                this.statusCode = connection.getResponseCode();
            } catch (IOException e) {
                YJAdLogger.warn("Failed to get status code");
                YJAdLogger.warn(e.toString());
                return resultCode;
            }

            resultCode = this.statusCode;
        }

        return resultCode;
    }

    /**
     * Get reason phrase
     */
    @Override
    public String getReasonPhrase() {

        String resultMsg = null;

        if (connection != null) {
            try {
                this.reasonPhrase = connection.getResponseMessage();
            } catch (IOException e) {
                YJAdLogger.warn("Failed to get message");
                YJAdLogger.warn(e.toString());
                return resultMsg;
            }

            resultMsg = this.reasonPhrase;
        }

        return resultMsg;
    }

    /**
     * Read headers
     */
    @Override
    public void readHeaders() {

        responseHeaders = new HashMap<String, String>();

        // getHeaderField returns the last value for a name, so a header sent several times, such
        // as Set-Cookie, keeps only one entry.
        Map<String, List<String>> headerFieldsMap = connection.getHeaderFields();

        if (headerFieldsMap != null) {
            for (String key : headerFieldsMap.keySet()) {
                String field = connection.getHeaderField(key);
                responseHeaders.put(key, field);
            }
        }
    }

    /**
     * HTTP Response read
     */
    @Override
    public String readBody() {

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            // For error statuses (400 and up), getInputStream throws, so the body stays null and
            // only a warning is logged.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            // readLine drops line breaks, so a body "a\nb" is stored as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            responseBody = builder.toString();

        } catch (IOException e) {
            YJAdLogger.warn("Invalid Response Body");
            YJAdLogger.warn(e.toString());

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    YJAdLogger.warn("Failed to close reader");
                    YJAdLogger.warn(e.toString());
                }
            }
        }

        return responseBody;
    }

    /**
     * Close request
     */
    @Override
    public void close() {

        // HttpURLConnectionの場合何もしない

    }

    /**
     * Get result
     * 
     * @return result
     */
    @Override
    public HttpResult toResult() {

        HttpResult result = new HttpResult();
        result.setStatusCode(statusCode);
        result.setReasonPhrase(reasonPhrase);
        result.setHeaders(responseHeaders);
        result.setBody(responseBody);

        return result;
    }

    private boolean isHttps(String url) {

        String checkStr = url.substring(0, 5);
        return "https".equals(checkStr);
    }
}
