/*
 * Starts the local ad server with one banner for unit "example-unit" and builds a YJAdView for
 * that unit. It prints the loadAd request and then whichever listener callback fires, pumping the
 * main looper until both lines are out or about five seconds pass, then stops the server.
 */
package jp.co.weltalin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import jp.co.weltalin.aag.AagServer;
import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.YJAdView;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example of the jp.co.weltalin ads library: loads a banner from the stand-in ad server and prints the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WeltalinExample {
	private int callbacks; // lines printed: the request, then the callback

	@Test
	public void loadBanner() throws Exception {
		AagServer server = AagServer.start();
		server.put("example-unit", "ydn_banner", new JSONObject("{adhtml:'<a href=\"ydninfo://lp.example/\">banner</a>'}"));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

		final YJAdView view = new YJAdView(app, "example-unit");
		view.setYJAdRequestListener(new YJAdRequestListener() {
			public void onLoaded() {
				print("onLoaded: " + view.getChildCount() + " ad view");
			}

			public void onFailed(YJAdSdkErrorInfo error) {
				print("onFailed: " + error.getMessage());
			}

			public void onNotExistAvailableAd() {
				print("onNotExistAvailableAd");
			}
		});
		print("loadAd() from " + System.getProperty("aag.AD_REQUEST_URL"));
		view.loadAd();
		// Up to 500 passes of idling the main looper, so posted callbacks run, then sleeping 10 ms
		// bounds the wait near 5 s. The count reaches 2 after the loadAd line plus one callback.
		for (int i = 0; i < 500 && callbacks < 2; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
	}

	private void print(String line) {
		// Every printed line counts, the loadAd line included, and the wait loop compares this
		// count with 2.
		callbacks++;
		System.out.println("[weltalin example] " + line);
	}
}
