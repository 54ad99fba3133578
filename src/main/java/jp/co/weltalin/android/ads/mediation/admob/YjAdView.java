/*
 * Adapts YJAdView to AdMob's custom-event banner contract. requestBannerAd builds a YJAdView for
 * the given ad unit id and registers a listener. That listener reports success as onReceivedAd
 * with that view, and reports both failure kinds as onFailedToReceiveAd. It then starts loading.
 * destroy releases the view created by the latest request.
 */
package jp.co.weltalin.android.ads.mediation.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.YJAdView;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.util.YJAdLogger;

/**
 * AdMob用CustomEventBanner実装クラス.
 */
public class YjAdView implements CustomEventBanner {

	/**
	 * Shared between the request, the listener callbacks and destroy; each request replaces it.
	 */
	private YJAdView mYjAdView = null;
	
	@Override
	public void requestBannerAd(
			final CustomEventBannerListener listener, Activity activity,
			String label, final String adUnitId, AdSize adSize,
			MediationAdRequest request, Object extra) {
		
		YJAdLogger.debug("==============================================");
		YJAdLogger.debug("YjAdView AdMob Mediation REQUEST START");
		YJAdLogger.debug("==============================================");
		
		YJAdLogger.debug("YjAdView AdMob Mediation LabelName: " + label);
		YJAdLogger.debug("YjAdView AdMob Mediation AdUnitId: " + adUnitId);
		
		// AdViewのインスタンスを生成
		mYjAdView = new YJAdView(activity, adUnitId);
		mYjAdView.setDebug(false);
		
		YJAdLogger.debug("YjAdView AdMob Mediation BuildType: release");
		
		// アクセストークンの指定
		mYjAdView.setAccessToken(null);
		
		mYjAdView.setYJAdRequestListener(new YJAdRequestListener() {
			
			@Override
			public void onLoaded() {
			    YJAdLogger.debug("YjAdView AdMob Mediation Listener State: Onload");
				listener.onReceivedAd(mYjAdView);
			}
			
			@Override
			public void onNotExistAvailableAd() {
			    YJAdLogger.warn("YjAdView AdMob Mediation Listener State: OnNoExistAvailableAd");
				listener.onFailedToReceiveAd();
			}
			
			@Override
			public void onFailed(YJAdSdkErrorInfo errorInfo) {
			    YJAdLogger.warn("YjAdView AdMob Mediation Listener State: OnFailed");
				// Error details in errorInfo are dropped; AdMob sees the same failure as when no
				// ad exists.
				listener.onFailedToReceiveAd();
			}
		});
		
		// Called after the listener is set, so the load outcome is delivered to it.
		mYjAdView.loadAd();
	}

	@Override
	public void destroy() {
		// Guards a destroy that comes before any request.
		if (mYjAdView != null) {
			mYjAdView.destroy();
		}
		YJAdLogger.debug("YjAdView AdMob Mediation Destroy");
	}

}
