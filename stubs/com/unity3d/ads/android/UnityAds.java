// Stand-in for Unity Ads' UnityAds (the Unity Ads video-ad SDK, not to be had as a jar): init fetches at once and reports
// the completed fetch, or a failed one when the device has no network; show plays nothing and reports the show, the video's start, its completion (not skipped, no
// reward item) and the hide. Everything is reported through the listener, posted to the main looper.
package com.unity3d.ads.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
	private static Activity activity;
	private static IUnityAdsListener listener;
	private static boolean fetched;

	public static void init(Activity activity, String gameId, final IUnityAdsListener listener) {
		UnityAds.activity = activity;
		UnityAds.listener = listener;
		final NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				fetched = network != null && network.isConnected();
				if (fetched) listener.onFetchCompleted();
				else listener.onFetchFailed();
			}
		});
	}

	public static void changeActivity(Activity activity) {
		UnityAds.activity = activity;
	}

	/**
	 * Unlike Unity Ads, plays no video; all four callbacks fire at once.
	 */
	public static boolean show() {
		if (!fetched || activity == null) return false;
		final IUnityAdsListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onShow();
				l.onVideoStarted();
				l.onVideoCompleted(null, false);
				l.onHide();
			}
		});
		return true;
	}
}
