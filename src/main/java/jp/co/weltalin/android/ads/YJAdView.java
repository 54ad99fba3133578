/*
 * Public banner view that raises each protected BaseAdView member to public and forwards it to
 * super unchanged, adding no behavior of its own. A caller sets the unit id, token, profile
 * fields, listener, entry point and flags, then calls loadAd. BaseAdView then requests the ad,
 * adds the chosen ad view as a child and reports to the listener on the main thread. destroy
 * removes the children that a load added.
 */
package jp.co.weltalin.android.ads;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.weltalin.android.ads.base.BaseAdView;

/**
 * プレミアムバナー、YDNバナー、Appliバナー、リスト形式Appliバナーの広告を表示するViewクラス。<br>
 * XMLやコード上でこのクラスを追加し、{@link YJAdView#loadAd()}を呼び出すことで広告取得処理を行う。
 */
public class YJAdView extends BaseAdView {

    /**
     * A null adUnitId is accepted here. loadAd then reports "Ad unit ID is null" through onFailed
     * instead of making a request.
     */
    public YJAdView(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    public YJAdView(Context context, AttributeSet attrs, String adUnitId) {
        super(context, attrs, adUnitId);
    }

    public YJAdView(Context context, AttributeSet attrs, int defStyle, String adUnitId) {
        super(context, attrs, defStyle, adUnitId);
    }

    @Override
    public void loadAd() {
        // The result is not returned; it reaches the listener later, posted to the main looper.
        super.loadAd();
    }

    @Override
    public void destroy() {
        // Children are cleared only if a load created an ad view. The listener and settings stay,
        // so loadAd can be called again.
        super.destroy();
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
        // Age, gender and area go into one shared profile object. They persist across loads until
        // they are overwritten.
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
        // A null listener makes every result get dropped silently. The listener is read again when
        // each posted callback runs, so replacing it before then redirects pending events.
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
        return super.getNeedWebViewResumeTimers();
    }

    @Override
    public void setNeedWebViewResumeTimers(boolean needWebViewResumeTimers) {
        // This writes a static flag in WebViewTimers, so it affects every view and not only this
        // one. AdWebView reads the flag when it is constructed.
        super.setNeedWebViewResumeTimers(needWebViewResumeTimers);
    }
}
