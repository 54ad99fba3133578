/*
 * Public client for emergency-alert ads. Each method overrides an EmgAdClientBase member and
 * forwards to super with the same arguments, so all behavior lives in the base class. It offers
 * the same configuration setters as YJAdView. In addition it has FrameLayout getters with boolean
 * has checks and two ways to set an in-app browser Intent. A caller builds the client, configures
 * it and calls loadAd.
 */
package jp.co.weltalin.android.ads;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import jp.co.weltalin.android.ads.base.EmgAdClientBase;

/**
 * 防災速報広告用のクライアントクラス。<br>
 * このクラスのインスタンスを作成して{@link YJEmgClient#loadAd()}を実行することで広告取得処理を行う。<br>
 * 広告が存在しない場合は、{@link YJAdRequestListener#onNotExistAvailableAd()}が呼び出される。
 */
public class YJEmgClient extends EmgAdClientBase {

    /**
     * クライアントを組み立てる。
     * 
     * @param context
     *            実行中のアプリのアプリケーションコンテキスト
     * @param emgAdUnitId
     *            AAGにて指定した配信ID
     */
    public YJEmgClient(Context context, String emgAdUnitId) {
        // Both arguments go straight to the base constructor; nothing is stored here.
        super(context, emgAdUnitId);
    }

    @Override
    public void loadAd() {
        super.loadAd();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public FrameLayout getMem() {
        // This returns whatever the base class holds; the override adds no null check or copy.
        return super.getMem();
    }

    @Override
    public FrameLayout getMem2() {
        return super.getMem2();
    }

    @Override
    public FrameLayout getMem3() {
        return super.getMem3();
    }

    @Override
    public FrameLayout getEarth() {
        return super.getEarth();
    }

    @Override
    public FrameLayout getTsunami() {
        return super.getTsunami();
    }

    @Override
    public FrameLayout getEmergency() {
        return super.getEmergency();
    }

    @Override
    public boolean hasMem() {
        // This forwards the boolean from the base class unchanged; nothing here ties it to the
        // matching getter.
        return super.hasMem();
    }

    @Override
    public boolean hasMem2() {
        return super.hasMem2();
    }

    @Override
    public boolean hasMem3() {
        return super.hasMem3();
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
    public YJAdRequestListener getYJAdRequestListener() {
        return super.getYJAdRequestListener();
    }

    @Override
    public void setYJAdRequestListener(YJAdRequestListener listener) {
        super.setYJAdRequestListener(listener);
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
    public boolean getNeedWebViewResumeTimers() {
        // This goes to EmgAdClientBase, not to BaseAdView, so it need not share BaseAdView's
        // WebViewTimers path.
        return super.getNeedWebViewResumeTimers();
    }

    @Override
    public void setNeedWebViewResumeTimers(boolean needWebViewResumeTimers) {
        super.setNeedWebViewResumeTimers(needWebViewResumeTimers);
    }

    @Override
    public void setInAppBrowser(Intent intent) {
        // These two overloads are the only setters here with no counterpart in YJAdView or
        // YJNativeAdClient. The second one also forwards an extra name string alongside the
        // Intent.
        super.setInAppBrowser(intent);
    }

    @Override
    public void setInAppBrowser(Intent intent, String inAppBrowserIntentExtraName) {
        super.setInAppBrowser(intent, inAppBrowserIntentExtraName);
    }
}
