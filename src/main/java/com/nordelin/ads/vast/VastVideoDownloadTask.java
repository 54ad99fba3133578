/*
 * Downloads one media URL on a background thread and stores the bytes in CacheService under that
 * same URL string as key, then reports success to the listener on the main thread. A cancelled
 * task reports false through onCancelled, so the listener hears once either way.
 */
package com.nordelin.ads.vast;

import android.os.AsyncTask;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a media file into the disk cache, keyed by its URL.
 */
public class VastVideoDownloadTask extends AsyncTask<String, Void, Boolean> {

    public interface VastVideoDownloadTaskListener {
        void onComplete(boolean success);
    }

    private final VastVideoDownloadTaskListener mListener;

    public VastVideoDownloadTask(VastVideoDownloadTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // Only the first URL is used; any further arguments are ignored.
            URLConnection connection = new URL(urls[0]).openConnection();
            connection.setConnectTimeout(Const.HTTP_REQUEST_TIMEOUT);
            connection.setReadTimeout(Const.HTTP_REQUEST_TIMEOUT);
            InputStream in = connection.getInputStream();
            try {
                // The result is whether the cache write finished; the stream is closed even when
                // writing fails.
                return CacheService.putToDiskCache(urls[0], in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including a timeout or a malformed URL, is logged as a network error
            // and reported as false.
            Log.e(ErrorCode.NETWORK_ERROR, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mListener.onComplete(success);
    }

    @Override
    protected void onCancelled() {
        mListener.onComplete(false);
    }
}
