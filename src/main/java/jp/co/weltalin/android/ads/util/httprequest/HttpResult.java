/*
 * Plain holder for one response's status code, reason phrase, headers and body, filled in by a
 * handler's toResult.
 */
package jp.co.weltalin.android.ads.util.httprequest;

import java.util.HashMap;

public class HttpResult {

    /**
     * The values -1 and null mark anything the request never obtained, e.g. after a connection
     * failure.
     */
    private int statusCode = -1;
    private String reasonPhrase = null;
    private HashMap<String, String> headers = null;
    private String body = null;

    public int getStatusCode() {

        return statusCode;
    }

    public void setStatusCode(int statusCode) {

        this.statusCode = statusCode;
    }

    public void setReasonPhrase(String reasonPhrase) {

        this.reasonPhrase = reasonPhrase;
    }

    public HashMap<String, String> getHeaders() {

        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {

        this.headers = headers;
    }

    public String getBody() {

        return body;
    }

    public void setBody(String body) {

        this.body = body;
    }

}
