/*
 * Reads the Google Play advertising ID and the limit-ad-tracking flag on a background task, then
 * hands this object to a listener. request answers at once if an ID is already held; otherwise it
 * runs the task. On any failure a random UUID is used and tracking is marked limited. The callback
 * is posted to the Handler created in the constructor, so it runs on the looper of the thread that
 * built the object.
 */
package com.nordelin.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.nordelin.common.AsyncTasks;
import com.nordelin.common.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class AdvertisingIdInfo extends AsyncTask<String, Integer, String> {

    /**
     * Result markers that onPostExecute compares with equals.
     */
    private static String SUCCESS = "success";
    private static String FAILED = "failed";


    private String advertisingId;
    private boolean isLAT;
    private Context mContext;
    private AdvertisingIdInfoListener mCallback;
    private Handler mHandler;

    public AdvertisingIdInfo(Context context, AdvertisingIdInfoListener callback) {
        mContext = context;
        mCallback = callback;
        mHandler = new Handler();
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLAT() {
        return isLAT;
    }


    public void request() {
        // When an ID is already held, the listener is called directly on the caller's thread;
        // otherwise the task posts the callback later.
        if (advertisingId != null) {
            this.mCallback.advertisingIdInfoIsReady(this);
        } else {
            AsyncTasks.safeExecuteOnExecutor(this, new String[0]);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        String result;

        try {
            // Runs off the main thread. Any exception, such as Play services being unavailable, is
            // logged and reported as FAILED.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
            advertisingId = adInfo.getId();
            isLAT = adInfo.isLimitAdTrackingEnabled();
            result = SUCCESS;
        } catch (Exception e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            result = FAILED;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        final AdvertisingIdInfo info = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("advertising id info is ready.");
                mCallback.advertisingIdInfoIsReady(info);
            }
        };
        // After a failure, each instance gets its own random ID and reports tracking as limited.
        if (result.equals(FAILED)) {
            advertisingId = UUID.randomUUID().toString();
            isLAT = true;
        }
        mHandler.post(runnable);
    }

    public interface AdvertisingIdInfoListener {
        public void advertisingIdInfoIsReady(AdvertisingIdInfo info);
    }
}
