/*
 * Exercises AdManager and AdView under Robolectric against a VastAdServer started for each test.
 * It covers media choice, wrappers, load failures, inline playback with tracking, mute, click and
 * replay, disk caching, interstitials, inline-to-fullscreen expansion and lifecycle resets. Each
 * test registers a publisher's extension map on the server, builds an AdManager on an activity
 * opened by NordelinExample.show and records callbacks into one shared Callbacks. It then waits
 * with until or Callbacks.await, which step the main looper's clock so the 10 s video keeps
 * playing. Assertions check the recorded callback order, the AdView's children by index and the
 * server's request log.
 */
package com.nordelin;

import static com.nordelin.NordelinExample.show;
import static com.nordelin.NordelinExample.until;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordelin.ads.AdManager;
import com.nordelin.ads.AdView;
import com.nordelin.ads.Env;
import com.nordelin.ads.FullscreenActivity;
import com.nordelin.common.VideoView;
import com.nordelin.server.VastAdServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NordelinTest {
	private VastAdServer server;
	private Activity activity;
	private ViewGroup content;
	/**
	 * One recorder per test; counts build up across every AdManager a test creates, so later waits
	 * ask for a higher count.
	 */
	private final NordelinExample.Callbacks callbacks = new NordelinExample.Callbacks();

	@Before
	public void setUp() throws Exception {
		server = VastAdServer.start();
		activity = show(Robolectric.buildActivity(Activity.class));
		content = activity.findViewById(android.R.id.content);
	}

	/**
	 * Registers the publisher and starts the load without waiting, so callers can wait for either
	 * success or a failure callback.
	 */
	private AdManager load(String pubId, Map<String, String> extensions, Env env, AdManager.PreloadType preloadType) {
		server.publishers.put(pubId, extensions);
		AdManager adManager = new AdManager(activity, pubId, env);
		adManager.setAdListener(callbacks);
		adManager.setPreloadType(preloadType);
		adManager.load();
		return adManager;
	}

	/**
	 * Waits for one more onReadyToPlayAd than was already recorded, so a second load in the same
	 * test waits for its own callback.
	 */
	private AdManager load(String pubId, Map<String, String> extensions) throws Exception {
		AdManager adManager = load(pubId, extensions, Env.PRODUCTION, AdManager.PreloadType.METADATA);
		callbacks.await("onReadyToPlayAd", callbacks.count("onReadyToPlayAd") + 1, 10);
		return adManager;
	}

	@Test
	public void loadChoosesTheMp4ThatFitsTheScreen() throws Exception {
		AdManager adManager = load("fit", Map.of("adtitle", "1"));
		assertTrue(adManager.isReady());
		// With metadata preload the chosen media is a server URL; with PreloadType.ALL it becomes
		// a cache file path, as preloadAllPlaysFromTheDiskCache checks.
		assertEquals(server.base + "/media/480x270.mp4", adManager.getAdConfiguration().getVastAd().getBestMediaFileUrl());
	}

	@Test
	public void loadFollowsTheWrapperWithItsMacrosFilled() throws Exception {
		AdManager adManager = load("wrapped", Map.of("adtitle", "1"), Env.TEST, AdManager.PreloadType.METADATA);
		callbacks.await("onReadyToPlayAd", 1, 10);
		// The logged request must carry the publisher, a 36-character hex-and-dash id in u, and
		// digits in cb.
		assertTrue(server.requests.stream().anyMatch(r -> r.matches("/v2/vast\\.xml\\.php\\?s=wrapped&u=[0-9a-f-]{36}&cb=\\d+")));
		assertEquals(2, adManager.getAdConfiguration().getVastAd().getImpressions().size());
	}

	@Test
	public void loadReportsNoAdUnknownPublisherAndServerFailure() throws Exception {
		// An empty extension map makes the load fail with NO_AD.
		load("empty", Map.of(), Env.PRODUCTION, AdManager.PreloadType.METADATA);
		callbacks.await("onFailedToPlayAd NO_AD", 1, 10);
		server.publishers.remove("unknown");
		AdManager unknown = new AdManager(activity, "unknown");
		unknown.setAdListener(callbacks);
		unknown.load();
		callbacks.await("onFailedToPlayAd PUBLICATION_NOT_FOUND", 1, 10);
		// The server stays unavailable only for this load; finally resets it even if the wait
		// times out.
		server.unavailable = true;
		try {
			load("fit", Map.of("adtitle", "1"), Env.PRODUCTION, AdManager.PreloadType.METADATA);
			callbacks.await("onFailedToPlayAd SERVER_ERROR", 1, 10);
		} finally {
			server.unavailable = false;
		}
	}

	@Test
	public void showAdBeforeTheAdIsReadyFails() throws Exception {
		AdManager adManager = new AdManager(activity, "fit");
		adManager.setAdListener(callbacks);
		// Without a load the ad is not ready, and nothing is added to the container.
		adManager.showAd(content);
		callbacks.await("onFailedToPlayAd AD_IS_NOT_READY", 1, 10);
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void inlineAdTracksMutesClicksAndReplays() throws Exception {
		AdManager adManager = load("inline", Map.of("adtitle", "1", "end_credit_image", ""));
		adManager.showAd(content);
		callbacks.await("onPlayingAd", 1, 100);
		AdView adView = (AdView) content.getChildAt(0);
		// AdView children by index: 0 is the video, 2 the end credits, 3 close, 4 replay, 5 sound
		// off and 6 sound on.
		View close = adView.getChildAt(3), replay = adView.getChildAt(4), soundOff = adView.getChildAt(5), soundOn = adView.getChildAt(6);
		assertEquals(View.INVISIBLE, close.getVisibility());
		soundOn.performClick();
		soundOff.performClick();
		// onMuteAd comes before onPlayingAd, so the inline ad starts muted; the two clicks then
		// unmute and mute it again.
		assertEquals(Arrays.asList("onReadyToPlayAd", "onMuteAd", "onPlayingAd", "onUnmuteAd", "onMuteAd"), callbacks.calls);
		adManager.getAdConfiguration().getVastAd().progress();

		callbacks.await("onCompletionAd", 1, 100);
		until(() -> server.count("/track/complete?s=inline") == 1, "complete " + server.requests, 10);
		List<String> playhead = new ArrayList<>(server.requests);
		// Keeps only the five playhead tracking requests, in the order the server received them.
		playhead.retainAll(Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "complete").stream().map(e -> "/track/" + e + "?s=inline").toList());
		// substring(7, ...) drops the 7-character "/track/" prefix and the query, leaving only the
		// event name.
		assertEquals(Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"), playhead.stream().map(r -> r.substring(7, r.indexOf('?'))).toList());
		until(() -> server.count("/track/impression?s=inline") == 1 && server.count("/track/creativeView?s=inline") == 1
				&& server.count("/track/inview?s=inline") == 1 && server.count("/track/progress?s=inline") == 1
				&& server.count("/ui/uvat-2.x/close.png") > 0, "trackers and icons " + server.requests, 10);
		// After completion the close button and the end credits show, and the credits carry the ad
		// title.
		assertEquals(View.VISIBLE, close.getVisibility());
		ViewGroup endCredits = (ViewGroup) adView.getChildAt(2);
		assertEquals(View.VISIBLE, endCredits.getVisibility());
		assertEquals("Ad for inline", ((TextView) endCredits.getChildAt(0)).getText().toString());

		adView.getChildAt(0).performClick();
		// Clicking the video starts an activity on the landing URL and reports exactly one click.
		assertEquals(server.base + "/landing?s=inline", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(1, callbacks.count("onClickAd"));

		replay.performClick();
		callbacks.await("onPlayingAd", 2, 100);
		assertTrue(((VideoView) adView.getChildAt(0)).isPlaying());
	}

	@Test
	public void videoErrorWithTicksQueuedReportsTheFailure() throws Exception {
		// Every source plays for 10 s but reports an error at 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
			info.scheduleErrorAtOffset(3000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		AdManager adManager = load("error", Map.of("adtitle", "1"));
		adManager.showAd(content);
		callbacks.await("onPlayingAd", 1, 10);
		// The error falls due, and the tick loop queues ticks behind it before the looper runs.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		Thread.sleep(300);
		callbacks.await("onFailedToPlayAd UNSPECIFIED", 1, 10);
	}

	@Test
	public void adViewFromALayoutComesAndGoesWithItsWindow() {
		// An AdView built from attributes, as layout inflation does, stays in the container when
		// the window is hidden.
		content.addView(new AdView(activity, Robolectric.buildAttributeSet().build()));
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void preloadAllPlaysFromTheDiskCache() throws Exception {
		// Counted first, so the check below is that two ALL-preload loads fetch the file just once
		// more in total.
		int downloads = server.count("/media/480x270.mp4");
		load("cached", Map.of("adtitle", "1"), Env.PRODUCTION, AdManager.PreloadType.ALL);
		callbacks.await("onReadyToPlayAd", 1, 10);
		AdManager again = load("cached", Map.of("adtitle", "1"), Env.PRODUCTION, AdManager.PreloadType.ALL);
		callbacks.await("onReadyToPlayAd", 2, 10);
		assertEquals(downloads + 1, server.count("/media/480x270.mp4"));
		String file = again.getAdConfiguration().getVastAd().getBestMediaFileUrl();
		// The second load plays from a file inside the app's cache directory.
		assertTrue(file, new File(file).isFile() && file.startsWith(activity.getCacheDir().getPath()));
		again.showAd(content);
		callbacks.await("onPlayingAd", 1, 100);
	}

	private static AdView adViewOf(Activity fullscreen) {
		// FullscreenActivity wraps the AdView in one more view group inside its content view.
		return (AdView) ((ViewGroup) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void interstitialRelaysItsEventsAndFinishesOnRequest() throws Exception {
		AdManager adManager = new AdManager(activity, "interstitial");
		adManager.setAdListener(callbacks);
		adManager.showInterstitial(activity);
		// Before a load the interstitial fails with AD_IS_NOT_READY and starts no activity.
		callbacks.await("onFailedToPlayAd AD_IS_NOT_READY", 1, 10);
		assertNull(shadowOf(activity).getNextStartedActivity());

		adManager = load("interstitial", Map.of("adtitle", "1"));
		adManager.showInterstitial(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
		// Started from an activity, the intent has no FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY, intent.getFlags());
		FullscreenActivity fullscreen = show(Robolectric.buildActivity(FullscreenActivity.class, intent));
		callbacks.await("onCompletionAd", 1, 100);
		AdView adView = adViewOf(fullscreen);
		adView.getChildAt(0).performClick();
		adView.getChildAt(5).performClick();
		callbacks.await("onMuteAd", 1, 10);
		// subList(1, 7) skips the AD_IS_NOT_READY failure recorded first; here the ad starts
		// unmuted.
		assertEquals(Arrays.asList("onReadyToPlayAd", "onUnmuteAd", "onPlayingAd", "onCompletionAd", "onClickAd", "onMuteAd"), callbacks.calls.subList(1, 7));

		adManager.finishInterstitial();
		until(fullscreen::isFinishing, "finished", 10);
	}

	@Test
	public void clickOnAnInlineAdContinuesInFullscreenUntilClosed() throws Exception {
		// Built with the application context, which the constructor takes as well as an activity.
		server.publishers.put("expand", Map.of("fullscreen", "1"));
		AdManager adManager = new AdManager(activity.getApplication(), "expand");
		adManager.setAdListener(callbacks);
		adManager.load();
		callbacks.await("onReadyToPlayAd", 1, 10);
		adManager.showAd(content);
		callbacks.await("onPlayingAd", 1, 100);
		AdView inline = (AdView) content.getChildAt(0);
		until(() -> inline.getChildAt(3).getVisibility() == View.VISIBLE, "skippable", 100);
		// Position saved while still inline; the fullscreen video must resume at or after it.
		int position = ((VideoView) inline.getChildAt(0)).getCurrentPosition();
		inline.getChildAt(0).performClick();
		assertEquals(1, callbacks.count("onClickAd"));
		// The manager was built with the application context, so the started intent is found on
		// the application's shadow.
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("PLAY_MORE", false));
		// Outside an activity, a device starts an activity only in a new task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY, intent.getFlags());

		FullscreenActivity fullscreen = show(Robolectric.buildActivity(FullscreenActivity.class, intent));
		callbacks.await("onPlayingAd", 2, 100);
		AdView adView = adViewOf(fullscreen);
		assertTrue(((VideoView) adView.getChildAt(0)).getCurrentPosition() >= position);
		until(() -> adView.getChildAt(3).getVisibility() == View.VISIBLE, "closable", 100);
		adView.getChildAt(3).performClick();
		callbacks.await("onCloseAd", 1, 10);
		assertTrue(fullscreen.isFinishing());
		// Closing the fullscreen ad also leaves the manager not ready.
		assertTrue(!adManager.isReady());
	}

	@Test
	public void screenStateAndVisibilityResetAndReloadAndDestroyStopsAll() throws Exception {
		AdManager adManager = load("lifecycle", Map.of("linktext", "More"));
		adManager.showAd(content);
		callbacks.await("onPlayingAd", 1, 100);
		VideoView video = (VideoView) ((AdView) content.getChildAt(0)).getChildAt(0);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Screen off resets the manager and stops the video, and screen on plays it again.
		until(() -> !adManager.isReady() && !video.isPlaying(), "reset on screen off", 10);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		callbacks.await("onPlayingAd", 2, 100);

		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
		// Hiding the window resets the manager, and showing it brings the test's third
		// onReadyToPlayAd.
		until(() -> !adManager.isReady(), "reset out of sight", 10);
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		callbacks.await("onReadyToPlayAd", 3, 10);

		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		until(() -> !adManager.isReady(), "reset on screen off", 10);
		// A load followed at once by destroy must give no further callbacks, even after the screen
		// comes back on.
		adManager.load();
		adManager.destroy();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Runs the looper about 50 times over roughly a second, with no condition to wait for,
		// because the check is that nothing more arrives.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(3, callbacks.count("onReadyToPlayAd"));
		assertEquals(0, content.getChildCount());
	}
}
