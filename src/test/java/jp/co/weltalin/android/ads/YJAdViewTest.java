/*
 * Robolectric tests of YJAdView against one AagServer, started once per class and filled with
 * canned answers keyed by ad unit. Each test loads a view through load(), which clears the shared
 * calls list, attaches the recording listener, calls loadAd and waits until a callback is
 * recorded. The assertions cover the listener strings, the HTML in the WebView child, the server's
 * recorded impressions, install checks and Authorization header, where clicks send their intents,
 * and the AdMob custom event wrapper.
 */
package jp.co.weltalin.android.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.aag.AagServer;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.mediation.admob.YjAdView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YJAdViewTest {
	private static AagServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds Object rather than String because the AdMob test stores the received View in it;
	 * recorder's List<? super String> parameter still accepts it.
	 */
	private final List<Object> calls = new ArrayList<Object>();
	private final YJAdRequestListener listener = recorder(calls);

	/**
	 * Records each callback as one string, "loaded", "noad" or "failed " plus the error message,
	 * so tests compare calls.toString() with values such as "[loaded]". YJClientsTest reuses it.
	 */
	static YJAdRequestListener recorder(final List<? super String> calls) {
		return new YJAdRequestListener() {
			public void onLoaded() { calls.add("loaded"); }
			public void onFailed(YJAdSdkErrorInfo error) { calls.add("failed " + error.getMessage()); }
			public void onNotExistAvailableAd() { calls.add("noad"); }
		};
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = AagServer.start();
		// The second argument is the ad type, as the native unit's failure message shows. Later,
		// "none" gets no answer objects and "untyped" a null type, and the answers test expects
		// noad and "AAG Request Error" for them.
		server.put("premium_banner", "premium_banner", new JSONObject("{image:{banner:{portrait:'http://127.0.0.1/p.png'}},link:[{url:'http://lp.example/p'}]}"));
		server.put("ydn_banner", "ydn_banner", new JSONObject("{adhtml:'ydn ad',image:{banner:{width:320,height:50}}}"));
		server.put("appli_banner", "appli_banner", new JSONObject("{adhtml:'appli ad',android_package_name:'com.example.a'}"));
		server.put("appli_list_banner", "appli_list_banner", new JSONObject("{adhtml:'list ad',android_package_name:[{package_name:'com.example.b'}]}"));
		server.put("none", "ydn_banner");
		server.put("error", "ydn_banner", new JSONObject("{status:'error'}"));
		server.put("untyped", null, new JSONObject("{adhtml:'x'}"));
		server.put("native", "ydn_native", new JSONObject("{title:'x'}"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void grant() {
		// answersWithoutAnAdReachTheListener denies INTERNET, so each test starts by granting it.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
	}

	/**
	 * Idles the main looper and sleeps 10 ms up to 500 times, returning once the list is non-empty
	 * or after about 5 s. It never fails on timeout and leaves that to the caller's assertion; it
	 * waits on calls as well as on the server's lists.
	 */
	static void await(List<?> list) throws InterruptedException {
		for (int i = 0; i < 500 && list.isEmpty(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private YJAdView load(YJAdView view) throws InterruptedException {
		// Cleared first so the await ends on this load's callback rather than on an entry left by
		// an earlier load.
		calls.clear();
		view.setYJAdRequestListener(listener);
		view.loadAd();
		await(calls);
		return view;
	}

	private static String html(YJAdView view) {
		// Reads the data last passed to loadDataWithBaseURL on the first child, which must be a
		// WebView or the cast throws.
		return shadowOf((WebView) view.getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void eachBannerKindShowsItsAd() throws Exception {
		// Each pair is a unit and a substring its loaded HTML must contain; for premium_banner
		// that is the image name followed by "?v".
		String[][] kinds = { { "premium_banner", "p.png?v" }, { "ydn_banner", "ydn ad" }, { "appli_banner", "appli ad" },
				{ "appli_list_banner", "list ad" } };
		for (String[] kind : kinds) {
			YJAdView view = load(new YJAdView(app, kind[0]));
			assertEquals(kind[0], "[loaded]", calls.toString());
			assertEquals(1, view.getChildCount());
			assertTrue(html(view), html(view).contains(kind[1]));
		}
		// the premium image gets one cache-buster, and its impression goes out with the cookies
		assertEquals(2, html(load(new YJAdView(app, "premium_banner"))).split("\\?v").length);
		// Waits for the server to record an impression, then expects the first one to name
		// premium_banner ad 0 and carry the yc, bc2 and tc values.
		await(server.impressions);
		String impression = server.impressions.get(0);
		assertTrue(impression, impression.startsWith("adunit=premium_banner&ad=0 ") && impression.contains("yc=premium_banner")
				&& impression.contains("bc2=b") && impression.contains("tc=0"));
	}

	@Test
	public void appliBannerSkipsInstalledAppsAndReportsThem() throws Exception {
		// The order-1 answer names this app's own package, so it must be skipped and reported in
		// installChecks, leaving "second" (order 2) as the lowest order shown ahead of "third".
		server.put("appli3", "appli_banner", new JSONObject("{adhtml:'third',order:3,android_package_name:'com.example.c'}"),
				new JSONObject("{adhtml:'installed',order:1,android_package_name:'" + app.getPackageName() + "'}"),
				new JSONObject("{adhtml:'second',order:2,android_package_name:'com.example.d'}"));
		YJAdView view = load(new YJAdView(app, "appli3"));
		assertEquals("[loaded]", calls.toString());
		assertEquals("second", html(view));
		await(server.installChecks);
		assertEquals("[" + app.getPackageName() + "]", server.installChecks.toString());
	}

	@Test
	public void answersWithoutAnAdReachTheListener() throws Exception {
		// Each pair is a unit and the single listener entry it must produce; "missing" was never
		// put on the server.
		String[][] answers = { { "none", "noad" }, { "error", "failed AD status is error" }, { "missing", "failed AAG Request Error" },
				{ "untyped", "failed AAG Request Error" }, { "native", "failed YJAdView does not support this AdType : ydn_native" } };
		for (String[] answer : answers) {
			YJAdView view = load(new YJAdView(app, answer[0]));
			assertEquals("[" + answer[1] + "]", calls.toString());
			assertEquals(0, view.getChildCount());
		}
		// With INTERNET denied, even the valid ydn_banner unit must fail with the permission
		// message.
		shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		load(new YJAdView(app, "ydn_banner"));
		assertEquals("[failed Missing permission: INTERNET]", calls.toString());
	}

	@Test
	public void clicksOpenTheBrowserOrAViewIntent() throws Exception {
		YJAdView view = load(new YJAdView(app, "ydn_banner"));
		WebView web = (WebView) view.getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		ComponentName browser = new ComponentName(app, "jp.co.weltalin.android.ads.YJAdSdkBrowserActivity");
		// The ydninfos scheme must open the SDK browser activity with https and ydninfo with http,
		// the latter carrying a bcookie extra starting with "b"; any other URL opens an intent
		// whose data is the URL itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "ydninfos://lp.example/a"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(browser + " https://lp.example/a", intent.getComponent() + " " + intent.getData());

		client.shouldOverrideUrlLoading(web, "ydninfo://lp.example/b");
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(browser + " http://lp.example/b", intent.getComponent() + " " + intent.getData());
		assertTrue(intent.getStringExtra("bcookie").startsWith("b"));

		client.shouldOverrideUrlLoading(web, "http://other.example/c");
		assertEquals("http://other.example/c", shadowOf(app).getNextStartedActivity().getDataString());

		View premium = load(new YJAdView(app, "premium_banner")).getChildAt(0);
		// The premium banner opens its link on touch-down; the started activity is polled for up
		// to 500 × 10 ms before it is read.
		premium.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
		}
		assertEquals("http://lp.example/p", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void linksNoAppOpensLeaveTheAppRunning() throws Exception {
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
		// resolves an intent, so each unit's shouldOverrideUrlLoading must still return true for
		// an unhandled scheme.
		shadowOf(app).checkActivities(true);
		for (String unit : new String[] { "ydn_banner", "appli_banner", "appli_list_banner" }) {
			WebView web = (WebView) load(new YJAdView(app, unit)).getChildAt(0);
			assertTrue(unit, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler://x"));
		}
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on other threads while the premium touch is handled. It is
		// restored in finally so later tests keep the original handler, and after about 0.5 s none
		// may have arrived.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) { crashes.add(e); }
		});
		try {
			View premium = load(new YJAdView(app, "premium_banner")).getChildAt(0);
			premium.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			for (int i = 0; i < 50 && crashes.isEmpty(); i++) {
				Thread.sleep(10);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void admobCustomEventReportsToAdMob() throws Exception {
		CustomEventBannerListener admob = new CustomEventBannerListener() {
			public void onReceivedAd(View view) { calls.add(view); }
			public void onFailedToReceiveAd() { calls.add("failed"); }
		};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// For the AdMob custom event, unit "missing" must yield onFailedToReceiveAd, "ydn_banner"
		// must yield onReceivedAd with a YJAdView holding one child, and destroy() must empty that
		// view.
		YjAdView event = new YjAdView();
		event.requestBannerAd(admob, activity, "label", "missing", null, null, null);
		await(calls);
		assertEquals("[failed]", calls.toString());
		calls.clear();
		event.requestBannerAd(admob, activity, "label", "ydn_banner", null, null, null);
		await(calls);
		YJAdView view = (YJAdView) calls.get(0);
		assertEquals(1, view.getChildCount());
		event.destroy();
		assertEquals(0, view.getChildCount());
	}

	@Implements(WebView.class)
	public static class TimersShadow extends ShadowWebView {
		/**
		 * Static so the test can read it after loading; it counts resumeTimers calls on the
		 * shadowed WebView and is never reset, so the test expects exactly 1.
		 */
		static int resumed;

		@Implementation
		protected void resumeTimers() {
			resumed++;
		}
	}

	@Test
	@Config(shadows = TimersShadow.class)
	public void timersTokenAndLogLevel() throws Exception {
		YJAdView view = new YJAdView(app, "ydn_banner");
		view.setNeedWebViewResumeTimers(true);
		view.setAccessToken("token-12345678");
		load(view);
		view.setNeedWebViewResumeTimers(false);
		// After one load, exactly one resumeTimers call is expected, the token must reach the
		// server as "Bearer token-12345678", and every YJAdSDK log must be WARN or higher.
		assertEquals(1, TimersShadow.resumed);
		assertEquals("Bearer token-12345678", server.lastAuthorization);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YJAdSDK")) {
			assertTrue(item.msg, item.type >= Log.WARN);
		}
	}
}
