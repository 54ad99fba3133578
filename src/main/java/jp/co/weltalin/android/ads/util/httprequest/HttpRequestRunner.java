package jp.co.weltalin.android.ads.util.httprequest;

import jp.co.weltalin.android.ads.util.YJAdLogger;

/**
 * Drives a HttpRequestHandler through its steps in the one order the handlers rely on.
 */
public class HttpRequestRunner {

    private HttpRequestHandler handler;

    public HttpRequestRunner(HttpRequestHandler handler) {

        this.handler = handler;
    }

    public HttpResult execute() {

        HttpResult result;

        // Calls the open method
        handler.open();

        // Calls the prepareUrl method
        String url = handler.prepareUrl();

        // A null URL from prepareUrl ends the request with a null result, and no other step runs.
        if (url == null) {
            result = null;

        } else {
            YJAdLogger.debug("[ START HTTP REQUEST ]");
            YJAdLogger.debug("Request URL : " + url);
            YJAdLogger.debug("[ HTTP HEADER ]");

            // Calls the setHeaders method
            handler.setHeaders();

            // Calls the setTimeouts method
            handler.setTimeouts();

            // Calls the perform method
            handler.perform();

            // These getters run even when debug output is filtered, because the message is built
            // first. They also store status and phrase for toResult, so they must stay before
            // toResult.
            YJAdLogger.debug("[ HTTP RESPONSE ]");
            YJAdLogger.debug("Status Code : " + handler.getStatusCode());
            YJAdLogger.debug("Message : " + handler.getReasonPhrase());

            // Calls the readHeaders method
            handler.readHeaders();

            // Calls the readBody method
            handler.readBody();

            // Calls the close method
            handler.close();

            // Calls the toResult method
            result = handler.toResult();
        }

        return result;
    }
}
