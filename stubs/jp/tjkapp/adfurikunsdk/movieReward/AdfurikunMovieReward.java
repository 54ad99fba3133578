// Stand-in for Adfurikun's movie reward SDK (not to be had as a jar): preloads a video when made and on reload(), plays
// it, and reports later on the main thread through the app's listeners; without a network connection the preload and
// the play fail.
package jp.tjkapp.adfurikunsdk.movieReward;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class AdfurikunMovieReward {
	public interface Inf_StateListener {
		void onStartPreload(MovieRewardData data);
		void onPrepareSuccess(MovieRewardData data);
		void onFailurePreload(MovieRewardData data);
	}

	public interface Inf_ActionListener {
		void onStartPlaying(MovieRewardData data);
		void onFinishedPlaying(MovieRewardData data);
		void onFailedPlaying(MovieRewardData data);
	}

	private final Activity activity;
	private final MovieRewardData data = new MovieRewardData();
	private final Handler main = new Handler(Looper.getMainLooper());
	private Inf_StateListener stateListener;
	private boolean prepared;

	public AdfurikunMovieReward(String appId, Activity activity) {
		this.activity = activity;
		data.adnetworkKey = appId;
		data.adnetworkName = "stand-in";
		reload();
	}

	private boolean online() {
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public void setStateListener(Inf_StateListener listener) {
		stateListener = listener;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void reload() {
		prepared = false;
		main.post(() -> {
			if (stateListener != null) stateListener.onStartPreload(data);
			prepared = online();
			if (stateListener == null) return;
			if (prepared) stateListener.onPrepareSuccess(data);
			else stateListener.onFailurePreload(data);
		});
	}

	public void play(final Inf_ActionListener listener) {
		prepared = false;
		listener.onStartPlaying(data);
		main.post(() -> {
			if (online()) listener.onFinishedPlaying(data);
			else listener.onFailedPlaying(data);
		});
	}
}
