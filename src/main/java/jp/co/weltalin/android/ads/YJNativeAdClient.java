/*
 * Public client for native ads. Each method forwards to NativeAdClientBase. The intended flow is
 * construct, configure, call loadAd, and then, after the listener's onLoaded, pull entries with
 * hasNext and next until hasNext reports none. startAdSdkBrowserActivity is a static pass-through
 * that needs no instance.
 */
package jp.co.weltalin.android.ads;

import android.content.Context;

import jp.co.weltalin.android.ads.base.NativeAdClientBase;
import jp.co.weltalin.android.ads.data.YJNativeAdData;

/**
 * ネイティブ広告用のクライアントクラス。<br>
 * このクラスのインスタンスを作成して{@link YJNativeAdClient#loadAd()}を実行することで広告取得処理を行う。<br>
 * 広告が取得できた場合は、{@link YJAdRequestListener#onLoaded()}が呼び出されて、{@link YJNativeAdClient#next()}でネイティブ広告の詳細の取得が可能になる。<br>
 * 広告が存在しない場合は、{@link YJAdRequestListener#onNotExistAvailableAd()}が呼び出される。
 */
public class YJNativeAdClient extends NativeAdClientBase {

    /**
     * クライアントを組み立てる。
     * 
     * @param context
     *            実行中のアプリのアプリケーションコンテキスト
     * @param nativeAdUnitId
     *            AAGにて指定した配信ID
     */
    public YJNativeAdClient(Context context, String nativeAdUnitId) {
        super(context, nativeAdUnitId);
    }

    @Override
    public void loadAd() {
        // Entries for hasNext and next become available through the base class after this call;
        // this method does not wait for them.
        super.loadAd();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public boolean hasNext() {
        return super.hasNext();
    }

    /**
     * Of the methods in this class, only this override is synchronized. Concurrent next calls on
     * the same client are serialized on this instance while super.next runs.
     */
    @Override
    public synchronized YJNativeAdData next() {
        return super.next();
    }

    @Override
    public String getAdUnitId() {
        return super.getAdUnitId();
    }

    @Override
    public void setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
    }

    @Override
    public String getAccessToken() {
        return super.getAccessToken();
    }

    @Override
    public void setAccessToken(String accessToken) {
        super.setAccessToken(accessToken);
    }

    @Override
    public void clearAccessToken() {
        super.clearAccessToken();
    }

    @Override
    public void setUserAge(String age) {
        super.setUserAge(age);
    }

    @Override
    public void setUserGender(String gender) {
        super.setUserGender(gender);
    }

    @Override
    public void setUserArea(String area) {
        super.setUserArea(area);
    }

    @Override
    public boolean isDebug() {
        return super.isDebug();
    }

    @Override
    public void setDebug(boolean isDebug) {
        super.setDebug(isDebug);
    }

    @Override
    public String getTargetEntryPoint() {
        return super.getTargetEntryPoint();
    }

    @Override
    public void setTargetEntryPoint(String entryPoint) {
        super.setTargetEntryPoint(entryPoint);
    }

    @Override
    public YJAdRequestListener getYJAdRequestListener() {
        return super.getYJAdRequestListener();
    }

    @Override
    public void setYJAdRequestListener(YJAdRequestListener listener) {
        super.setYJAdRequestListener(listener);
    }

    @Override
    public String getAdType() {
        // This forwards the base class value unchanged.
        return super.getAdType();
    }

    /**
     * A static method hides the base version rather than overriding it. A call made through a
     * NativeAdClientBase reference reaches the base method directly, and either route ends there.
     */
    public static void startAdSdkBrowserActivity(Context context, String url) {
        NativeAdClientBase.startAdSdkBrowserActivity(context, url);
    }
}
