// Stand-in for Unity Ads' IUnityAdsListener (the Unity Ads video-ad SDK, not to be had as a jar): what the SDK reports.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onHide();

	void onShow();

	void onVideoStarted();

	void onVideoCompleted(String rewardItemKey, boolean skipped);

	void onFetchCompleted();

	void onFetchFailed();
}
