/*
 * Robolectric tests drive an ads provider Lua module through the Lua state of a CoronaActivity.
 * setUp requires the module and leaves its table at stack index 1, and call reads a function from
 * that table and runs it with string or boolean arguments. Tests add, open and close ad kinds by
 * scene name, then check views, dialogs, toasts, started activities or polled flags. A local
 * DirectTapServer and ADGAdServer reach the SDKs through system properties. await pumps the main
 * looper until a condition holds or its rounds run out.
 */
package RalbeVia.ads.chariso3AdsProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amoad.amoadsdk.AMoAdSdkWallActivity;
import com.ansca.corona.CoronaActivity;
import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.directtap.DirectTapAdGroup;
import com.directtap.DirectTapAdGroupListener;
import com.directtap.DirectTapServer;
import com.naef.jnlua.LuaState;
import com.obvirio.chariso3rdrace.DirectTapListActivity;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.server.ADGAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdsProviderTest {
	private CoronaActivity activity;
	/**
	 * Lua state of the activity's runtime; the required module table sits at index 1 for the whole
	 * test, and call depends on that.
	 */
	private LuaState L;
	private DirectTapServer server;

	@Before
	public void setUp() throws Exception {
		// setup() runs the activity through create, start and resume, so its runtime and Lua state
		// exist before they are read.
		activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		L = activity.getRuntime().getLuaState();
		L.getGlobal("require");
		L.pushString("RalbeVia.ads.chariso3AdsProvider");
		// One argument and one result: the module's return value replaces the require function on
		// the stack and becomes index 1.
		L.call(1, 1);
		server = new DirectTapServer();
		// The SDKs take the addresses of the local servers from these two system properties.
		System.setProperty("directtap.server", server.address());
		System.setProperty("adgeneration.baseURL", ADGAdServer.start().url());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Calls the provider's Lua function with the arguments and returns its number result (0 without one). */
	private double call(String function, Object... args) {
		// Pushes the named field of the module table at index 1; getField does not pop the table,
		// so later calls still find it there.
		L.getField(1, function);
		for (Object a : args) {
			// Any argument that is not a Boolean is cast to String, so numbers must be passed as
			// text, as setPreferencesInt does with "1".
			if (a instanceof Boolean) L.pushBoolean((Boolean) a);
			else L.pushString((String) a);
		}
		L.call(args.length, 1);
		double result = L.toNumber(-1);
		// Popping the result returns the stack to just the module table, so repeated calls do not
		// let it grow.
		L.pop(1);
		return result;
	}

	/**
	 * Checks done, then up to 300 rounds of 20 ms of main-looper time plus 10 ms of real sleep,
	 * which lets both posted callbacks and background threads advance.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Checked once before any pumping, so a condition that already holds returns without
		// idling the looper.
		boolean ok = done.getAsBoolean();
		for (int i = 0; i < 300 && !ok; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
			ok = done.getAsBoolean();
		}
		// Fails the test if the condition never held within the 300 rounds.
		assertTrue(ok);
	}

	private void offline() {
		// With no active network info, connectivity checks in the code under test see no
		// connection.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The ADG views over the content, each with the markup of the ad it shows ("" before one loads). */
	private Map<ADG, String> adgs(View view, Map<ADG, String> found) {
		// Walks the view tree depth first; an ADG is not searched below its direct WebView
		// children.
		if (view instanceof ADG) {
			// The empty string records an ADG whose ad has not loaded; a loaded child below
			// overwrites it.
			found.put((ADG) view, "");
			for (int i = 0; i < ((ADG) view).getChildCount(); i++) {
				View child = ((ADG) view).getChildAt(i);
				// Only visible children whose last loadDataWithBaseURL gave data count; each child
				// is cast to WebView.
				if (child.getVisibility() == View.VISIBLE && shadowOf((WebView) child).getLastLoadDataWithBaseURL() != null)
					found.put((ADG) view, shadowOf((WebView) child).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*(ADG_LOCATION_ID_\\w+) #.*", "$1"));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) adgs(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	private Map<ADG, String> adgs() {
		// A LinkedHashMap keeps view-tree order, which the banner test compares as a list.
		return adgs(activity.findViewById(android.R.id.content), new LinkedHashMap<ADG, String>());
	}

	@Test
	public void adgBannersArePutInPlaceByScene() throws Exception {
		// add creates the dialog banners hidden; the await below waits for their markup to load,
		// and the loop after it checks they stay invisible until open.
		call("add", "ADG", "dialog_rectangle_adgene");
		call("add", "ADG", "dialog_bigbanner_adgene");
		await(() -> adgs().values().containsAll(List.of("ADG_LOCATION_ID_DIALOG", "ADG_LOCATION_ID_BIGBANNER")));
		for (ADG adg : adgs().keySet()) assertEquals(View.INVISIBLE, adg.getVisibility());
		call("open", "ADG", "dialog_rectangle_adgene");
		call("open", "ADG", "dialog_bigbanner_adgene");
		for (ADG adg : adgs().keySet()) assertEquals(View.VISIBLE, adg.getVisibility());

		// These scenes are opened without add, so open has to create and load them itself.
		call("open", "ADG", "title_banner_adgene");
		call("open", "ADG", "result_banner_adgene");
		call("open", "ADG", "playing_banner_adgene");
		// Title and playing banners both show the BANNER location, so that id appears twice, in
		// view order after the two dialog banners.
		await(() -> new ArrayList<String>(adgs().values()).equals(List.of("ADG_LOCATION_ID_DIALOG", "ADG_LOCATION_ID_BIGBANNER",
				"ADG_LOCATION_ID_BANNER", "ADG_LOCATION_ID_RESULT", "ADG_LOCATION_ID_BANNER")));

		// close hides the dialog and big banner and takes the result and playing banners away; the title one stays
		call("close", "ADG", "result_banner_adgene");
		List<ADG> left = new ArrayList<ADG>(adgs().keySet());
		// Five views become three, so the result and playing banners were removed while the
		// dialog, big banner and title views remain.
		assertEquals(3, left.size());
		assertEquals(View.INVISIBLE, left.get(0).getVisibility());
		assertEquals(View.INVISIBLE, left.get(1).getVisibility());
		assertEquals(View.VISIBLE, left.get(2).getVisibility());
	}

	@Test
	public void adgInterstitialShowsOnlyForTheResultSceneOnceLoaded() throws Exception {
		// The latest dialog before anything is added; any new interstitial replaces it.
		final Dialog before = ShadowDialog.getLatestDialog();
		call("add", "ADGInterstitial", "title");
		// Both opens are repeated each round because the interstitial may still be loading; the
		// title scene must never show a dialog, and the result scene shows one once loaded.
		await(() -> {
			call("open", "ADGInterstitial", "title_interstitial", true);
			assertSame(before, ShadowDialog.getLatestDialog());
			call("open", "ADGInterstitial", "result_interstitial_adgene", false);
			return ShadowDialog.getLatestDialog() != before;
		});
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rewardVideosPlayAndSetTheirFlagOnCompletion() throws Exception {
		// Each pair is a video kind and the Lua getter that reports its state.
		String[][] videos = { { "ApplipromotionVideo", "getIsViewingApplipromotionVideo" }, { "RwVideo", "getIsViewingVideo" },
				{ "UnityVideoAds", "getIsViewingUnityAds" } };
		for (final String[] v : videos) {
			call("add", v[0], "title");
			// Lets the work that add posted to the main thread run before the first open.
			shadowOf(getMainLooper()).idle();
			// Two rounds show that a finished video's flag of 1 is reset by the next open.
			for (int round = 0; round < 2; round++) {
				call("open", v[0], "result");
				// a poll right after open must not read the last video's 1
				assertEquals(v[0], 2, call(v[1]), 0);
				// 1 is read once the video has completed.
				await(() -> call(v[1]) == 1);
			}
		}
	}

	@Test
	public void rewardVideosReportFailureWithoutConnection() throws Exception {
		// Connection is cut before add, so loading the videos fails too.
		offline();
		call("add", "RwVideo", "title");
		call("add", "ApplipromotionVideo", "title");
		call("add", "UnityVideoAds", "title");
		shadowOf(getMainLooper()).idle();
		call("open", "RwVideo", "result");
		call("open", "ApplipromotionVideo", "result");
		call("open", "UnityVideoAds", "result");
		// 0 is the failure value; the await passes only once all three getters report it.
		await(() -> call("getIsViewingVideo") == 0 && call("getIsViewingApplipromotionVideo") == 0 && call("getIsViewingUnityAds") == 0);
	}

	@Test
	public void wallStartsWithAppKeyAndFluctShowsTheScenesInterstitial() throws Exception {
		// Opening the wall without add starts the AMoAd wall activity with the app key as the
		// appKey extra.
		call("open", "Applipromotion", "title");
		Intent wall = shadowOf(activity).getNextStartedActivity();
		assertEquals(AMoAdSdkWallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals("YOUR_AMOAD_APP_KEY", wall.getStringExtra("appKey"));

		call("open", "FluctInterstitialView", "lot_interstitial");
		// The toast text ends with the media id of the scene, so each scene shows its own
		// interstitial.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("YOUR_MEDIA_ID_LOT"));
		call("open", "FluctInterstitialView", "result_interstitial_fluct");
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("YOUR_MEDIA_ID_RESULT"));
		// The value goes in as the string "1" but is read back as an int from the preferences
		// named after the package.
		call("setPreferencesInt", "retry-from-plugin", "1");
		assertEquals(1, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getInt("retry-from-plugin", 0));
	}

	@Test
	public void directTapFullScreenAndMetapsShowAndCloseByScene() throws Exception {
		call("add", "DirectTapFullScreen", "title");
		call("add", "Metaps", "title");
		shadowOf(getMainLooper()).idle();

		// open shows a full-screen dialog and close dismisses that same dialog.
		call("open", "DirectTapFullScreen", "title");
		Dialog fullScreen = ShadowDialog.getLatestDialog();
		assertTrue(fullScreen.isShowing());
		call("close", "DirectTapFullScreen", "title");
		assertFalse(fullScreen.isShowing());

		// The exchanger scene shows an alert dialog, while the directtap scene below adds a view
		// to the content.
		call("open", "Metaps", "exchanger");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		ViewGroup content = activity.findViewById(android.R.id.content);
		// Content child count before the DirectTap view is added.
		int views = content.getChildCount();
		call("open", "Metaps", "directtap");
		assertEquals(views + 1, content.getChildCount());
		// The added container holds five child views.
		assertEquals(5, ((ViewGroup) content.getChildAt(views)).getChildCount());
		// Closing the exchanger scene leaves the directtap view in place; only its own close
		// removes it.
		call("close", "Metaps", "exchanger");
		assertEquals(views + 1, content.getChildCount());
		call("close", "Metaps", "directtap");
		assertEquals(views, content.getChildCount());
	}

	@Test
	public void directTapListShowsAdsTapsOneAndCloses() throws Exception {
		call("open", "DirectTapList", "directtaplist");
		// The intent of the started list activity is taken from the CoronaActivity and built by
		// hand.
		Activity list = Robolectric.buildActivity(DirectTapListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ViewGroup content = list.findViewById(android.R.id.content);
		// Child 1 of the content is the ad list; child 2 holds the close button clicked at the
		// end.
		final ListView ads = (ListView) content.getChildAt(1);
		await(() -> ads.getAdapter().getCount() == 3);

		// Row layout: child 0 holds the screenshot image; child 1 holds the name, a rating row of
		// image and value text, and a 61-character description.
		ViewGroup row = (ViewGroup) ads.getAdapter().getView(2, null, ads);
		final ImageView screenshot = (ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
		ViewGroup texts = (ViewGroup) row.getChildAt(1);
		final ImageView ratingImage = (ImageView) ((ViewGroup) texts.getChildAt(1)).getChildAt(0);
		assertEquals("App 3", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("4.0", ((TextView) ((ViewGroup) texts.getChildAt(1)).getChildAt(1)).getText().toString());
		assertEquals(61, ((TextView) texts.getChildAt(2)).getText().length());
		await(() -> screenshot.getDrawable() != null && ratingImage.getDrawable() != null);

		// a tapped app is no longer offered by the re-fetch of up to 50
		ads.performItemClick(row, 2, 0);
		// After the tap the list is fetched again and shows four ads, none of them App 3.
		await(() -> ads.getAdapter().getCount() == 4);
		for (int i = 0; i < 4; i++) assertFalse("App 3".equals(((DirectTapAd) ads.getAdapter().getItem(i)).getName()));

		((ViewGroup) content.getChildAt(2)).getChildAt(0).performClick();
		await(list::isFinishing);
	}

	@Test
	public void directTapListPluginTakesTheSdksAdsAndTapsOne() throws Exception {
		// Only the second listener's answers are counted; when the first arrives, the plugin has
		// received its own ads.
		final List<DirectTapAdGroup> answers = new ArrayList<DirectTapAdGroup>();
		DirectTapAdGroupListener after = new DirectTapAdGroupListener() {
			public void onReceiveAds(DirectTapAdGroup ads) {
				answers.add(ads);
			}

			public void onFailedToReceiveAds(int cause) {
			}
		};
		DirectTapListPlugin plugin = new DirectTapListPlugin();
		// the SDK answers in order: the plugin's ads arrive before the next listener's
		new DirectTap.AdsIcon(plugin).setAdNumber(3).get();
		new DirectTap.AdsIcon(after).setAdNumber(3).get();
		await(() -> answers.size() == 1);
		// Taps position 2 with null views, which must be enough for the plugin to record that ad
		// as tapped.
		plugin.onItemClick(null, null, 2, 0);
		// Asking for five ads returns four, since the tapped App 3 is left out.
		new DirectTap.AdsIcon(after).setAdNumber(5).get();
		await(() -> answers.size() == 2);
		assertEquals(4, answers.get(1).size());
		for (int i = 0; i < 4; i++) assertFalse("App 3".equals(answers.get(1).get(i).getName()));
	}

	@Test
	public void directTapListRowReusedForAnotherAdDropsTheFirstAdsImages() throws Exception {
		call("open", "DirectTapList", "directtaplist");
		Activity list = Robolectric.buildActivity(DirectTapListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		final ListView ads = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(1);
		await(() -> ads.getAdapter().getCount() == 3);
		ViewGroup row = (ViewGroup) ads.getAdapter().getView(0, null, ads);
		final ImageView screenshot = (ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
		await(() -> screenshot.getDrawable() != null);

		// getView given the row as convertView reuses it for ad 1 rather than inflating a new row.
		assertSame(row, ads.getAdapter().getView(1, row, ads));
		// The reused row's screenshot is cleared right away, so ad 0's image is never shown for ad
		// 1; ad 1's image then loads.
		assertNull(screenshot.getDrawable());
		await(() -> screenshot.getDrawable() != null);
	}

	@Test
	public void directTapListOffersRetryWhenAdsCannotBeFetched() throws Exception {
		// Stopping the server before open makes the list's ad request fail.
		server.stop();
		call("open", "DirectTapList", "directtaplist");
		Activity list = Robolectric.buildActivity(DirectTapListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Waits for the alert whose message is the text this test expects on failure.
		await(() -> "電波の良い場所でもう一度お試しください".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Pressing the positive button finishes the list activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(list::isFinishing);
	}
}
