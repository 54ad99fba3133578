/*
 * AdRequester.requestAd ends each request with one of these two calls.
 */
package jp.co.weltalin.android.ads.request.aag;

/**
 * 広告リクエストの結果を受け取るコールバック。ワーカースレッドから呼ばれることがある。
 */
public interface AdRequestCallback {

    public void onSuccess(AdResponse response);

    public void onFailure();
}
