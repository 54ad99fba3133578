/*
 * Performs one GET or POST through Apache DefaultHttpClient, as a handler that HttpRequestRunner
 * drives step by step. open creates the client, prepareUrl builds the request, setHeaders and
 * setTimeouts configure them, and perform executes it. The getters and readers then copy the
 * response into fields that toResult packs into an HttpResult. Those fields are filled only by
 * getStatusCode, getReasonPhrase, readHeaders and readBody, so toResult reflects the response only
 * after the runner has called them. Any failure leaves response null, and every reader then
 * returns -1 or null.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.util.StringMasker;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientRequest implements HttpRequestHandler {

    /**
     * Method code: 1 means GET and 2 means POST; any other value builds no request.
     */
    private int method = 0;
    private String url = null;
    private HashMap<String, String> headers = null;

    // Response parameter
    private int statusCode = -1;
    private String reasonPhrase = null;
    private HashMap<String, String> responseHeaders = null;
    private String responseBody = null;

    // HTTP Classes
    private DefaultHttpClient client = null;
    /**
     * Stays null unless prepareUrl sees method 1 or 2.
     */
    private HttpUriRequest request = null;
    private HttpResponse response = null;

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
    public HttpClientRequest(int method, String url, HashMap<String, String> headers) {

        this.method = method;
        this.url = url;
        this.headers = headers;
    }

    /**
     * Open
     */
    @Override
    public void open() {
        YJAdLogger.debug("HTTP Request with : DefaultHttpClient");
        // The client must exist before setTimeouts, perform and close, because all three
        // dereference it.
        client = new DefaultHttpClient();
    }

    /**
     * Prepare URL
     * 
     * @return URL
     */
    @Override
    public String prepareUrl() {

        String resultUrl = null;

        if (url != null) {

            // An unknown method code still returns the URL, so the runner carries on. perform then
            // logs "Request method is null", and the result carries status -1.
            switch (method) {
                case 1:
                    request = new HttpGet(url);
                    break;

                case 2:
                    request = new HttpPost(url);
                    break;

                default:
                    break;
            }

            resultUrl = url;
        }

        return resultUrl;

    }

    /**
     * Set Request Headers
     */
    @Override
    public void setHeaders() {

        if (headers != null && request != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {

                request.setHeader(e.getKey(), e.getValue());

                // The Authorization value is logged masked from offset 15, which is the seven
                // characters of "Bearer " plus eight.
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
     * Set timeouts
     */
    @Override
    public void setTimeouts() {

        // Both the connect timeout and the socket read timeout are 20000 ms (20 s).
        HttpParams params = client.getParams();

        // コネクションタイムアウト
        HttpConnectionParams.setConnectionTimeout(params, 20000);

        // ソケットタイムアウト
        HttpConnectionParams.setSoTimeout(params, 20000);
    }

    /**
     * HTTP Request execute
     */
    @Override
    public void perform() {

        // I/O failures are logged rather than thrown, leaving response null so the later readers
        // report -1 or null.
        try {
            if (request == null) {
                throw new IOException("Request method is null");
            }

            if (request instanceof HttpGet) {
                // GETの場合
                HttpGet get = (HttpGet) request;
                response = client.execute(get);

            } else if (request instanceof HttpPost) {
                // POSTの場合
                HttpPost post = (HttpPost) request;
                response = client.execute(post);

            } else {
                throw new IOException("Invalid instance of HttpUriRequest");
            }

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

        if (response != null) {
            // Caching the code here is what lets toResult report it, since toResult never reads
            // response itself.
            this.statusCode = response.getStatusLine().getStatusCode();
            resultCode = this.statusCode;
        }

        return resultCode;
    }

    /**
     * Get reason phrase
     * 
     * @return reasonPhrase
     */
    @Override
    public String getReasonPhrase() {

        String resultMsg = null;

        if (response != null) {
            this.reasonPhrase = response.getStatusLine().getReasonPhrase();
            resultMsg = this.reasonPhrase;
        }

        return resultMsg;
    }

    /**
     * Read headers
     */
    @Override
    public void readHeaders() {

        if (response != null) {

            responseHeaders = new HashMap<String, String>();

            // Repeated header names collapse to the last one returned, because each put replaces
            // the earlier value.
            for (Header header : response.getAllHeaders()) {
                responseHeaders.put(header.getName(), header.getValue());
            }
        }

    }

    /**
     * HTTP Response read
     */
    @Override
    public String readBody() {

        String resultBody = null;

        if (response != null) {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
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

            // After a read error, responseBody keeps its previous value, normally null.
            resultBody = responseBody;
        }

        return resultBody;
    }

    /**
     * Close request
     */
    @Override
    public void close() {

        // Shuts down the connection manager and releases its connections. The runner calls this
        // only after readBody, because the entity stream must be consumed before shutdown.
        client.getConnectionManager().shutdown();
    }

    /**
     * Get result
     * 
     * @return HttpResult
     */
    @Override
    public HttpResult toResult() {

        // Copies the cached fields, so it reports -1 or null for any step that was skipped or
        // failed.
        HttpResult result = new HttpResult();
        result.setStatusCode(statusCode);
        result.setReasonPhrase(reasonPhrase);
        result.setHeaders(responseHeaders);
        result.setBody(responseBody);

        return result;
    }
}
