package jp.co.weltalin.android.ads;

import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;

/**
 * 広告の取得結果を受け取るためのリスナーインターフェース。
 */
public interface YJAdRequestListener {

    /**
     * 広告取得に成功した際に実行されるコールバックメソッド。
     */
    public void onLoaded();

    /**
     * 広告取得に失敗した際に実行されるコールバックメソッド。
     *
     * @param error
     *            エラーの詳細情報
     */
    public void onFailed(YJAdSdkErrorInfo error);

    /**
     * 利用可能な広告が存在しない(配信している広告がない)際に実行されるコールバックメソッド。
     */
    public void onNotExistAvailableAd();
}
