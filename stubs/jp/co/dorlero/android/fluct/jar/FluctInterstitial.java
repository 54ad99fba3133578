// Stand-in for Fluct's interstitial SDK class (not to be had as a jar): showIntersitialAd() shows the interstitial of its
// media id (as a toast, since it is given only the application context), then reports STATUS_SHOWN to the app's callback.
package jp.co.dorlero.android.fluct.jar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class FluctInterstitial {
	public static final int STATUS_SHOWN = 0;

	public interface FluctInterstitialCallback {
		void onReceiveAdInfo(int status);
	}

	private final Context context;
	private final String mediaId;
	private FluctInterstitialCallback callback;

	public FluctInterstitial(Context context, String mediaId) {
		this.context = context;
		this.mediaId = mediaId;
	}

	public void setFluctInterstitialCallback(FluctInterstitialCallback callback) {
		this.callback = callback;
	}

	public void showIntersitialAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			Toast.makeText(context, "fluct interstitial " + mediaId, Toast.LENGTH_LONG).show();
			if (callback != null) callback.onReceiveAdInfo(STATUS_SHOWN);
		});
	}
}
