/*
 * Robolectric tests of YJNativeAdClient and YJEmgClient, plus the user attributes sent in the
 * request, against an AagServer started once for the class. They reuse recorder and await from
 * YJAdViewTest. The checks cover the order next() returns native ads in and skipping installed
 * apps, the impressions the server counts, the SDK browser activity and its cookie, and the
 * intents emergency ad clicks open with and without an in-app browser.
 */
package jp.co.weltalin.android.ads;

import static jp.co.weltalin.android.ads.YJAdViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.weltalin.aag.AagServer;
import jp.co.weltalin.android.ads.data.YJNativeAdData;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YJClientsTest {
	private static AagServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<String>();
	private final YJAdRequestListener listener = YJAdViewTest.recorder(calls);

	@BeforeClass
	public static void startServer() throws Exception {
		server = AagServer.start();
		// One answer per position MEM, MEM2 and MEM3; the MEM3 answer has status noad, so
		// hasMem3() is expected false.
		server.put("emg", "emg", new JSONObject("{position:'MEM',adhtml:'quake'}"), new JSONObject("{position:'MEM2',adhtml:'tsunami'}"),
				new JSONObject("{position:'MEM3',status:'noad'}"));
		server.put("emg_none", "emg");
		// Given out of rank order; next() must return "first" and then "second".
		server.put("ydn_native", "ydn_native", new JSONObject("{title:'second',rank:2}"), new JSONObject("{title:'first',rank:1}"));
		server.put("native_none", "ydn_native");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
	}

	// The impressions the server counted for one ad unit, sorted, once there are count of them (or after a bound).
	private static List<String> impressions(String prefix, int count) throws InterruptedException {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < 500 && found.size() < count; i++) {
			Thread.sleep(10);
			found.clear();
			// Each pass rebuilds found from an array snapshot of server.impressions, so the count
			// reflects the latest list without iterating it directly.
			for (String impression : server.impressions.toArray(new String[0])) {
				if (impression.startsWith(prefix)) {
					found.add(impression);
				}
			}
		}
		Collections.sort(found);
		return found;
	}

	@Test
	public void nativeAdsComeInOrderWithoutInstalledApps() throws Exception {
		ComponentName browser = new ComponentName(app, "jp.co.weltalin.android.ads.YJAdSdkBrowserActivity");
		// Must start YJAdSdkBrowserActivity with the URL as the intent data.
		YJNativeAdClient.startAdSdkBrowserActivity(app, "http://lp.example/n");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(browser + " http://lp.example/n", opened.getComponent() + " " + opened.getData());

		// The order-0 answer names this app's package, so it must be skipped and reported. That
		// leaves A (order 1) then B (order 2), with hasNext false after both.
		server.put("appli_native", "appli_native",
				new JSONObject("{title:'B',description:'b text',order:2,android_package_name:'com.example.b',app_rating:4.5,"
						+ "image:{standard:{url:'http://img.example/b.png',width:300,height:200}},imark:{text:'PR'}}"),
				new JSONObject("{title:'installed',order:0,android_package_name:'" + app.getPackageName() + "'}"),
				new JSONObject("{title:'A',order:1,android_package_name:'com.example.a'}"));
		YJNativeAdClient client = new YJNativeAdClient(app, "appli_native");
		client.setYJAdRequestListener(listener);
		client.loadAd();
		await(calls);
		assertEquals("[loaded]", calls.toString());
		assertEquals("A", client.next().getTitle());
		YJNativeAdData b = client.next();
		assertFalse(client.hasNext());
		assertEquals("B b text http://img.example/b.png 300x200 4.5 PR", b.getTitle() + " " + b.getDescription() + " " + b.getStandardImageUrl()
				+ " " + b.getStandardImageWidth() + "x" + b.getStandardImageHeight() + " " + b.getAppRating() + " " + b.getImarkText());
		assertNotNull(b.getImarkImage());
		await(server.installChecks);
		assertEquals("[" + app.getPackageName() + "]", server.installChecks.toString());
		// ad=0 and ad=2 are the positions of B and A in the answer list; position 1 is the skipped
		// installed app.
		assertEquals("[adunit=appli_native&ad=0 null, adunit=appli_native&ad=2 null]", impressions("adunit=appli_native", 2).toString());

		// a click opens the SDK's browser, which shows the page with the B cookie of the last answer
		YJNativeAdClient.startAdSdkBrowserActivity(app, "http://lp.example/b");
		// Builds the browser activity from the started intent. Its content's first child must be a
		// WebView that loaded the URL, and CookieManager must hold a bc2 cookie for it.
		Activity page = Robolectric.buildActivity(YJAdSdkBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("http://lp.example/b", shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie("http://lp.example/b").startsWith("bc2=b"));

		calls.clear();
		client = new YJNativeAdClient(app, "ydn_native");
		client.setYJAdRequestListener(listener);
		client.loadAd();
		await(calls);
		assertEquals("first second", client.next().getTitle() + " " + client.next().getTitle());

		calls.clear();
		client = new YJNativeAdClient(app, "native_none");
		client.setYJAdRequestListener(listener);
		client.loadAd();
		await(calls);
		assertEquals("[noad]", calls.toString());
		assertFalse(client.hasNext());
	}

	private YJEmgClient loadEmg(String unit, Intent browser) throws InterruptedException {
		calls.clear();
		YJEmgClient client = new YJEmgClient(app, unit);
		// With a null intent, clicks open ACTION_VIEW; with an intent, the click URL is put in its
		// "url" extra.
		client.setInAppBrowser(browser, "url");
		client.setYJAdRequestListener(listener);
		client.loadAd();
		await(calls);
		return client;
	}

	@Test
	public void emergencyAdsFillTheirPositions() throws Exception {
		YJEmgClient client = loadEmg("emg", null);
		assertEquals("[loaded]", calls.toString());
		assertEquals("true true false", client.hasMem() + " " + client.hasMem2() + " " + client.hasMem3());
		WebView web = (WebView) client.getMem().getChildAt(0);
		assertEquals("quake", shadowOf(web).getLastLoadDataWithBaseURL().data);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://lp.example/e");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://lp.example/e", intent.getAction() + " " + intent.getData());
		// The trailing "&" keeps emg_none impressions out. Three impressions are expected, one per
		// answer object, and the first after sorting must carry bc2.
		List<String> impressions = impressions("adunit=emg&", 3);
		assertEquals(3, impressions.size());
		assertTrue(impressions.get(0), impressions.get(0).contains("bc2=b"));

		client = loadEmg("emg", new Intent("example.BROWSER"));
		web = (WebView) client.getMem2().getChildAt(0);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://lp.example/t");
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals("example.BROWSER http://lp.example/t", intent.getAction() + " " + intent.getStringExtra("url"));
		// neither the intent nor ACTION_VIEW has an app for this link
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler://x"));

		// emg_none has no answer objects, so the listener must get noad.
		loadEmg("emg_none", null);
		assertEquals("[noad]", calls.toString());
	}

	@Test
	public void userAttributesReachTheRequest() throws Exception {
		// Unit "none" ends the load with noad; only the query the server last saw matters here,
		// which must carry age, gender and area as set.
		YJAdView view = new YJAdView(app, "none");
		view.setUserAge("20");
		view.setUserGender("f");
		view.setUserArea("13");
		view.setYJAdRequestListener(listener);
		view.loadAd();
		await(calls);
		assertEquals("20 f 13", server.lastQuery.get("age") + " " + server.lastQuery.get("gender") + " " + server.lastQuery.get("area"));
		YJEmgClient emg = new YJEmgClient(app, "emg_none");
		emg.setUserArea("27");
		emg.setYJAdRequestListener(listener);
		// Cleared after setup and before loadAd, so await waits on the emergency client's own
		// callback.
		calls.clear();
		emg.loadAd();
		await(calls);
		assertEquals("27", server.lastQuery.get("area"));
	}
}
