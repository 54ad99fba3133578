// Stand-in for AMoAd's SDK, its video reward part (not to be had as a jar): initVideoAd registers the media key,
// prepareAd loads a video, loadTrigger gives the trigger of a loaded video, and onTriggerClick plays it and judges the
// reward. Each step reports later on the main thread through the app's listeners and fails without a network connection.
package com.amoad.amoadsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.amoad.amoadsdk.video.APVideoListener;
import com.amoad.amoadsdk.video.APVideoLoadTriggerListener;
import com.amoad.amoadsdk.video.APVideoOnTriggerClickListener;
import com.amoad.amoadsdk.video.APVideoReward;
import com.amoad.amoadsdk.video.APVideoTrigger;

public final class AMoAdSdk {
	private static Context context;
	private static boolean prepared;

	private AMoAdSdk() {
	}

	private static boolean online() {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void initVideoAd(Context context, String mediaAppKey, final APVideoListener listener) {
		AMoAdSdk.context = context.getApplicationContext();
		post(() -> {
			if (online()) listener.onSuccess();
			else listener.onFailure("no connection");
		});
	}

	public static void prepareAd() {
		prepared = online();
	}

	public static void loadTrigger(final String triggerKey, final APVideoLoadTriggerListener listener) {
		post(() -> {
			if (prepared && online()) listener.onLoadTrigger(new APVideoTrigger());
			else listener.onFailedToLoadTrigger(triggerKey, "no video loaded");
		});
	}

	public static void onTriggerClick(Activity activity, APVideoTrigger trigger, String userId, String secretKey,
			final APVideoOnTriggerClickListener listener) {
		post(() -> {
			if (online()) {
				APVideoReward reward = new APVideoReward();
				reward.rewardAmount = "1";
				listener.onCompletedRewardJudge(reward);
			} else {
				listener.onFailedToViewdAd("no connection");
			}
		});
	}
}
