/*
 * Fetches a URL on a background thread, reads a successful body into a UTF-8 string and hands
 * status and body to the listener on the main thread in onPostExecute. doInBackground records the
 * status in mStatusCode, which onPostExecute reads once the background work is done, and -1 marks
 * any I/O failure.
 */
package com.nordelin.common;

import android.os.AsyncTask;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL. With a null listener it is a fire-and-forget tracking request.
 */
public class HttpGetTask extends AsyncTask<URL, Void, String> {

    public interface HttpGetTaskListener {
        /**
         * @param statusCode the HTTP status, or -1 when the server could not be reached
         * @param body       the body of a 2xx/3xx answer, otherwise null
         */
        void onComplete(int statusCode, String body);
    }

    private final HttpGetTaskListener mListener;
    /**
     * Stays -1 if the connection fails before a response code arrives.
     */
    private int mStatusCode = -1;

    public HttpGetTask(HttpGetTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(URL... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) urls[0].openConnection();
            connection.setConnectTimeout(Const.HTTP_REQUEST_TIMEOUT);
            connection.setReadTimeout(Const.HTTP_REQUEST_TIMEOUT);
            mStatusCode = connection.getResponseCode();
            // For 4xx and 5xx the body is not read, so the listener gets the status with a null
            // body, for example 404 and null.
            if (mStatusCode >= 400) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e(ErrorCode.NETWORK_ERROR, e);
            // Reset so that a failure while reading a 200 body is reported as -1 and null, not as
            // 200 and null.
            mStatusCode = -1;
            return null;
        } finally {
            // Disconnects on every path, including the early return for 4xx and 5xx.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body) {
        // With a null listener the result is dropped; a cancelled task skips onPostExecute
        // altogether.
        if (mListener != null) {
            mListener.onComplete(mStatusCode, body);
        }
    }
}
