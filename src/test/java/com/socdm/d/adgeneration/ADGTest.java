/*
 * Runs the ad view ADG and the interstitial against an ad server whose address setUp puts into the
 * adgeneration.baseURL property. Each test checks which listener events a location id produces.
 * banner() attaches a listener that records every event in events, makes the view the content and
 * starts loading. await spins the main looper until a condition holds or time runs out, and it
 * never fails on its own, so the assertions decide. shown() and collect() read the visible web
 * view's markup and walk a dialog's view tree.
 */
package com.socdm.d.adgeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;
import com.socdm.d.adgeneration.server.ADGAdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ADGTest {

	private final List<String> events = new ArrayList<>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		System.setProperty("adgeneration.baseURL", ADGAdServer.start().url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private ADG banner(String locationId) {
		ADG adg = new ADG(activity);
		adg.setLocationId(locationId);
		adg.setAdListener(new ADGListener() {
			@Override
			public void onReceiveAd() {
				events.add("receive");
			}

			@Override
			public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
				// Failures are recorded by error code name, so expected lists mix "receive" with
				// names such as NO_AD.
				events.add(code.name());
			}

			@Override
			public void onOpenUrl() {}
		});
		activity.setContentView(adg);
		adg.start();
		return adg;
	}

	/**
	 * Checks the condition after each idle, at least once even with no time left, and returns
	 * silently when time runs out.
	 */
	private void await(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** The markup loaded into the web view on show. */
	private static String shown(ADG adg) {
		for (int i = 0; i < adg.getChildCount(); i++) {
			View child = adg.getChildAt(i);
			// Takes the first visible WebView child; null when none is visible.
			if (child instanceof WebView && child.getVisibility() == View.VISIBLE) {
				return shadowOf((WebView) child).getLastLoadDataWithBaseURL().data;
			}
		}
		return null;
	}

	@Test
	public void noAdAnswerReportsNoAd() throws Exception {
		banner("LOC_NOAD");
		await(() -> !events.isEmpty(), 5000);
		assertEquals(List.of("NO_AD"), events);
	}

	@Test
	public void unreachableServerReportsCommunicationErrorAndNoNetworkNeedConnection() throws Exception {
		String url = ADG.baseURL;
		// Port 1 on the loopback address refuses connections, so the request fails; the finally
		// block puts the server address back for other tests.
		ADG.baseURL = "http://127.0.0.1:1/adsv/v1";
		try {
			ADG adg = banner("ADG_LOCATION_ID_BANNER");
			await(() -> !events.isEmpty(), 5000);
			// with no active network nothing is asked, so the unreachable server gives no second COMMUNICATION_ERROR
			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			adg.start();
			await(() -> events.size() == 2, 5000);
		} finally {
			ADG.baseURL = url;
		}
		assertEquals(List.of("COMMUNICATION_ERROR", "NEED_CONNECTION"), events);
	}

	@Test
	public void pageWithoutAdIsAFillerAndTooManyFillersExceedTheLimit() throws Exception {
		ADG adg = banner("LOC_FILLER");
		await(() -> !events.isEmpty(), 5000);
		assertEquals(List.of("RECEIVED_FILLER"), events);
		// Each restart gets another filler, and the fourth start gives EXCEED_LIMIT instead, so
		// three fillers in a row are allowed.
		adg.start();
		await(() -> events.size() == 2, 5000);
		adg.start();
		await(() -> events.size() == 3, 5000);
		adg.start();
		await(() -> events.size() == 4, 5000);
		assertEquals(List.of("RECEIVED_FILLER", "RECEIVED_FILLER", "RECEIVED_FILLER", "EXCEED_LIMIT"), events);
	}

	@Test
	public void rotationSwapsInAFreshAdUntilStopped() throws Exception {
		ADG adg = banner("LOC_ROTATE1");
		// Within 8 s the view rotates once: two receive events, with the second ad (#2) shown.
		await(() -> events.size() == 2, 8000);
		assertEquals(List.of("receive", "receive"), events);
		assertTrue(shown(adg), shown(adg).contains("LOC_ROTATE1 #2"));
		adg.stop();
		// After stop this wait is expected to time out: 3 s with no new event and the #2 ad still
		// shown.
		await(() -> events.size() > 2, 3000);
		assertEquals(2, events.size());
		assertTrue(shown(adg).contains("LOC_ROTATE1 #2"));
	}

	@Test
	public void mediationShowsTheNetworksAdOrFallsBackToAFiller() throws Exception {
		ADG adg = banner("LOC_MEDIATION");
		await(() -> !events.isEmpty(), 5000);
		assertEquals(List.of("receive"), events);
		// The mediated network's view is added as the last child and marked by its content
		// description.
		assertEquals("LOC_MEDIATION-1", adg.getChildAt(adg.getChildCount() - 1).getContentDescription());
		events.clear();
		banner("LOC_MEDIATION_NOAD");
		await(() -> !events.isEmpty(), 5000);
		assertEquals(List.of("RECEIVED_FILLER"), events);
	}

	@Test
	public void interstitialPreloadsShowsWithCloseButtonAndCloses() throws Exception {
		ADGInterstitial interstitial = new ADGInterstitial(activity);
		interstitial.setLocationId("ADG_LOCATION_ID_INTERSTITIAL");
		interstitial.setCloseButtonType(101);
		interstitial.setAdListener(new ADGInterstitialListener() {
			@Override
			public void onReceiveAd() {
				events.add("receive");
			}

			@Override
			public void onFailedToReceiveAd() {
				events.add("fail");
			}

			@Override
			public void onCloseInterstitial() {
				events.add("close");
			}
		});
		// show() gives false while nothing has been preloaded.
		assertFalse(interstitial.show());
		interstitial.preload();
		await(() -> !events.isEmpty(), 5000);
		assertEquals(List.of("receive"), events);

		assertTrue(interstitial.show());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<View> views = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), views);
		ADG adg = (ADG) views.stream().filter(v -> v instanceof ADG).findFirst().get();
		assertTrue(shown(adg).contains("ADG_LOCATION_ID_INTERSTITIAL #"));
		// The first Button in the dialog tree closes it; the dialog is dismissed and close is
		// reported.
		views.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("receive", "close"), events);
		// After closing, show() gives false again.
		assertFalse(interstitial.show());
	}

	private static void collect(View view, List<View> views) {
		// Depth-first, with each parent added before its children.
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}
}
