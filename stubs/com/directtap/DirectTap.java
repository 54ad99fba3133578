// Stand-in for the DirectTap ad SDK (not to be had as a jar): Starter starts the SDK with the app's code, FullScreen
// shows a full-screen ad as a dialog once started, Icon lays a row of app icons over the activity, and AdsIcon fetches
// the ads of the app's own list from the ad server named by the system property directtap.server (the stand-in
// DirectTapServer), reporting through the app's own listeners.
package com.directtap;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DirectTap {
	static String applicationCode;
	/** The SDK's requests to its server, one after another in the order made. */
	static final ExecutorService requests = Executors.newSingleThreadExecutor();

	private DirectTap() {
	}

	static String fetch(String path) throws IOException {
		InputStream in = new URL(System.getProperty("directtap.server") + path).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static class Starter {
		private final String code;

		public Starter(Activity activity, String applicationCode) {
			code = applicationCode;
		}

		public Starter setFullScreenOrientation(int orientation) {
			return this;
		}

		public Starter setTestMode(boolean testMode) {
			return this;
		}

		public Starter setIconSize(int size) {
			return this;
		}

		public Starter setIconPosition(int position) {
			return this;
		}

		public void start() {
			applicationCode = code;
		}
	}

	public static class FullScreen {
		private static Dialog shown;
		private final Activity activity;
		private DirectTapListener listener;

		public FullScreen(Activity activity) {
			this.activity = activity;
		}

		public FullScreen setNoWait(boolean noWait) {
			return this;
		}

		public FullScreen setDirectTapListener(DirectTapListener listener) {
			this.listener = listener;
			return this;
		}

		/** Before Starter.start() no ad is loaded: cause 3. */
		public void show() {
			if (applicationCode == null) {
				listener.onShowNotPossible(activity, 3);
				return;
			}
			dismiss();
			TextView ad = new TextView(activity);
			ad.setText("DirectTap");
			ad.setBackgroundColor(Color.rgb(255, 200, 0));
			shown = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			shown.setContentView(ad);
			shown.setOnDismissListener(d -> listener.onDismiss(activity, 0));
			shown.show();
			listener.onShow(activity);
		}

		public static void dismiss() {
			if (shown != null) shown.dismiss();
			shown = null;
		}
	}

	public static class Icon {
		private static View overlay;
		private final Activity activity;
		private int size = 60, position, number = 1, orientation;

		public Icon(Activity activity) {
			this.activity = activity;
		}

		public Icon setIconSize(int size) {
			this.size = size;
			return this;
		}

		/** A Gravity value (83 = bottom left). */
		public Icon setIconPosition(int position) {
			this.position = position;
			return this;
		}

		public Icon setIconNumber(int number) {
			this.number = number;
			return this;
		}

		/** 0 = a row, else a column. */
		public Icon setIconOrientation(int orientation) {
			this.orientation = orientation;
			return this;
		}

		public void showOverlay() {
			dismissOverlay();
			LinearLayout icons = new LinearLayout(activity);
			icons.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			icons.setGravity(position);
			int px = (int) (size * activity.getResources().getDisplayMetrics().density);
			for (int i = 0; i < number; i++) {
				View icon = new View(activity);
				icon.setBackgroundColor(Color.HSVToColor(new float[] { i * 360f / number, 0.8f, 0.9f }));
				icons.addView(icon, new LinearLayout.LayoutParams(px, px));
			}
			activity.addContentView(icons, new ViewGroup.LayoutParams(-1, -1));
			overlay = icons;
		}

		public static void dismissOverlay() {
			if (overlay != null && overlay.getParent() != null) ((ViewGroup) overlay.getParent()).removeView(overlay);
			overlay = null;
		}
	}

	public static class AdsIcon {
		private final DirectTapAdGroupListener listener;
		private int number = 1;

		public AdsIcon(DirectTapAdGroupListener listener) {
			this.listener = listener;
		}

		public AdsIcon setAdNumber(int number) {
			this.number = number;
			return this;
		}

		/** Fetches off the main thread and reports on it. */
		public void get() {
			final Handler main = new Handler(Looper.getMainLooper());
			requests.execute(() -> {
				try {
					JSONArray ads = new JSONArray(fetch("/ads?code=" + applicationCode + "&n=" + number));
					final List<DirectTapAd> list = new ArrayList<DirectTapAd>();
					for (int i = 0; i < ads.length(); i++) list.add(new DirectTapAd(ads.getJSONObject(i)));
					main.post(() -> {
						if (list.isEmpty()) listener.onFailedToReceiveAds(0);
						else listener.onReceiveAds(new DirectTapAdGroup(list));
					});
				} catch (Exception e) {
					main.post(() -> listener.onFailedToReceiveAds(0));
				}
			});
		}
	}
}
