package com.nordelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.nordelin.ads.AdListener;
import com.nordelin.ads.AdManager;
import com.nordelin.ads.ErrorCode;
import com.nordelin.server.VastAdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The library's example: loads an inline ad from the stand-in ad server, shows it in an activity
 * and prints the listener's callbacks while it plays. Run it with -Dtest=NordelinExample.
 */
@RunWith(RobolectricTestRunner.class)
public class NordelinExample {

	/** Records the callbacks in order, and prints them. */
	public static class Callbacks implements AdListener {
		/**
		 * Kept in arrival order, and read directly by tests that check the sequence.
		 */
		public final List<String> calls = new ArrayList<>();

		private void call(String name) {
			System.out.println("NordelinExample: " + name);
			calls.add(name);
		}

		public void onReadyToPlayAd() { call("onReadyToPlayAd"); }
		public void onPlayingAd() { call("onPlayingAd"); }
		public void onClickAd() { call("onClickAd"); }
		public void onCloseAd() { call("onCloseAd"); }
		public void onCompletionAd() { call("onCompletionAd"); }
		public void onUnmuteAd() { call("onUnmuteAd"); }
		public void onMuteAd() { call("onMuteAd"); }
		public void onFailedToPlayAd(ErrorCode errorCode) { call("onFailedToPlayAd " + errorCode.name()); }

		public int count(String name) {
			return Collections.frequency(calls, name);
		}

		/**
		 * n is a total count since this object was made, not a count of new calls.
		 */
		public void await(String name, int n, int stepMs) throws InterruptedException {
			until(() -> count(name) >= n, name + " " + calls, stepMs);
		}
	}

	/**
	 * Runs the main looper, stepping its clock by stepMs (the video plays on with it), until the
	 * condition holds; at most 30 s.
	 */
	public static void until(BooleanSupplier condition, String what, int stepMs) throws InterruptedException {
		// Sleeps 20 ms so other threads can progress, then moves the looper clock on by stepMs.
		// The limit is 30 s of wall-clock time.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
		}
		// Checked again after the loop, so a timeout fails with the message in what.
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Makes MediaPlayer take every source as a 10 s video, and starts the activity with its window
	 * shown (Robolectric leaves it hidden until the window manager says so).
	 */
	public static <T extends Activity> T show(ActivityController<T> controller) {
		// Every source reports a 10000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		T activity = controller.setup().get();
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		return activity;
	}

	@Test
	public void run() throws Exception {
		VastAdServer server = VastAdServer.start();
		server.publishers.put("example", Map.of("adtitle", "1", "linktext", "Visit"));
		Activity activity = show(Robolectric.buildActivity(Activity.class));

		Callbacks callbacks = new Callbacks();
		AdManager adManager = new AdManager(activity, "example");
		adManager.setAdListener(callbacks);
		adManager.load();
		callbacks.await("onReadyToPlayAd", 1, 10);
		adManager.showAd((ViewGroup) activity.findViewById(android.R.id.content));
		// Steps of 100 ms move the 10 s video to its end faster than the 10 ms steps used while
		// loading.
		callbacks.await("onCompletionAd", 1, 100);
		adManager.destroy();
	}
}
