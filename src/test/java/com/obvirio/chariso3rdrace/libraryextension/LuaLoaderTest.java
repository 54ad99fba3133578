/*
 * Calls the Lua functions of the module named by MODULE the way game scripts do. Each call
 * requires the module on the activity's Lua state, pushes the arguments and reads back the first
 * result, and Lua callbacks land in the calls list through the JavaFunction cb. Asynchronous work
 * is waited for with await, which runs the main looper until a condition holds. use() swaps the
 * "local" preferences and deletes the synced database so that two players on one device can
 * exchange presents and become friends. tearDown destroys whichever activity is current.
 */
package com.obvirio.chariso3rdrace.libraryextension;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ansca.corona.CoronaEnvironment;
import com.calrinex.Calrinex;
import com.calrinex.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.obvirio.chariso3rdrace.Chariso3rdraceCoronaActivity;
import com.obvirio.chariso3rdrace.Chariso3rdraceCoronaApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servers.BelvevoServer;
import servers.CalrinexServer;
import servers.TwitterServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plug-in's Lua functions, called as the game's Lua scripts call them, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	static final String MODULE = "com.obvirio.chariso3rdrace.libraryextension";
	static final String MSG = "onRecieveCalrinexMessage";
	private final Application app = RuntimeEnvironment.getApplication();
	private CalrinexServer server;
	private TwitterServer twitter;
	private ActivityController<Chariso3rdraceCoronaActivity> game;
	private LuaState L;
	/**
	 * Saved "local" preferences for each install name, filled by use() when it switches away from
	 * an install.
	 */
	private final Map<String, Map<String, ?>> installs = new HashMap<String, Map<String, ?>>();
	/**
	 * Key under which use() saves the install set up in setUp when it first switches away.
	 */
	private String install = "";
	/** The calls the Lua callback `cb` got, each as its argument list (numbers as Integer). */
	private final List<List<Object>> calls = new ArrayList<List<Object>>();
	private final JavaFunction cb = new JavaFunction() {
		public int invoke(LuaState L) {
			List<Object> args = new ArrayList<Object>();
			// Numbers are cut to int, so a score of 500.7 in a callback arrives as 500; every
			// other type is read with toString.
			for (int i = 1; i <= L.getTop(); i++) args.add(L.type(i) == LuaType.NUMBER ? (Object) (int) L.toNumber(i) : L.toString(i));
			calls.add(args);
			// Returns 0: the callback gives Lua no results.
			return 0;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = CalrinexServer.start();
		System.setProperty("calrinex.baseHost", server.url());
		twitter = TwitterServer.start().setProperties();
		BelvevoServer.start(Chariso3rdraceCoronaActivity.BELVEVO_PROGRAM_ID, Chariso3rdraceCoronaActivity.BELVEVO_SECURITY_KEY, "belvevo-chariso3rdrace");
		start();
	}

	@After
	public void tearDown() {
		game.pause().stop().destroy();
	}

	@Test
	public void requireGivesTheTableOfAll42Functions() {
		// Each listed name must be a function field of the table that require returns; the
		// assertion message names the one that fails.
		String[] names = {"toNamekoNeo", "gpgsInit", "gpgsShowLeaderboards", "gpgsShowAchievements", "gpgsIsSignedIn",
				"gpgsRequestUnlockAchievement", "gpgsRequestSendHiscore", "gpgsRequestSendDistance", "eventeasytracker",
				"screeneasytracker", "init", "getMyCalrinexId", "asyncBindTwitterAccount", "asyncUnbindTwitterAccount",
				"getFriendsList", "asyncFetchPresents", "getPresentsList", "asyncSendPresent", "asyncReceivePresent",
				"getIsBindedTwitter", "getIsUnBindedTwitter", "getIsFetchFriends", "getFriendsListSize", "getIsFetchPresents",
				"getActiveNetworkInfo", "getPresentsListSize", "asyncUpdateDisplayName", "calrinexStartPlay", "calrinexGetScore",
				"calrinexSetScore", "asyncSendScoreWithStage", "asyncFetchRankingCurrentWithStage",
				"getRankingCurrentWithStageSize", "getRankingCurrentWithStageList", "asyncFetchRankingPreviousWithStage",
				"getRankingPreviousWithStageSize", "getRankingPreviousWithStageList", "asyncUpdateUserAccessPage",
				"getDisplayName", "getIsUpdateDisplayName", "getIsFetchRankings", "getCurrentLimitDate"};
		require();
		for (String name : names) {
			// The module table stays at the top of the stack; each field is pushed above it and
			// popped again.
			L.getField(-1, name);
			assertEquals(name, LuaType.FUNCTION, L.type(-1));
			L.pop(1);
		}
	}

	@Test
	public void initRegistersANewInstallAndCallsBackOnceLoggedIn() throws Exception {
		// An init whose callback is not a function must not initialise Calrinex.
		call("init", "not a function", 0);
		idle();
		assertFalse(Calrinex.hasInitialized());

		String id = login();
		assertTrue(calls.isEmpty());
		// Set on the server after login, so getDisplayName can only show it once the second init
		// has fetched the player.
		server.player(id).displayName = "あき";
		call("init", cb, 1);
		await(() -> calls.size() == 1);
		assertEquals(List.of(MSG, "asyncAutoLogin", "SUCCESS"), calls.get(0));
		await(() -> "あき".equals(call("getDisplayName")));
		// autorenkei 1: binding the Twitter account begins, in the browser
		started("/oauth/auth");
	}

	@Test
	public void initRegistersForPushAndTheServerGetsThePushId() {
		String id = login();
		// The system starts the intent service that GCMReceiver asked for with the registration.
		Intent registration = shadowOf(app).getNextStartedService();
		// Starting the service by hand delivers the registration; the await then needs a non-empty
		// id equal to the push id the server stored for this player.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		await(() -> !GCMRegistrar.getRegistrationId(app).isEmpty() && GCMRegistrar.getRegistrationId(app).equals(server.player(id).pushId));
	}

	@Test
	public void displayNameIsUpdatedAndFetched() {
		String id = login();
		call("asyncUpdateDisplayName", cb, "はなこ");
		// 2 while the update is in flight, 1 once it has finished.
		assertEquals(2, call("getIsUpdateDisplayName"));
		await(() -> call("getIsUpdateDisplayName").equals(1));
		assertEquals("はなこ", call("getDisplayName"));
		assertEquals("はなこ", server.player(id).displayName);

		server.player(id).displayName = "ハナコ";
		call("getMyCalrinexId", cb);
		await(() -> "ハナコ".equals(call("getDisplayName")));
		// Neither asyncUpdateDisplayName nor getMyCalrinexId calls cb, although getMyCalrinexId
		// picks up the name changed on the server.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void twitterBindingFetchesFriendsTheirIconsAndPresents() throws Exception {
		twitter.addUser(9101, "Alice");
		twitter.addUser(9102, "Bob", 9101);
		// Install b binds Twitter user 9102 and install a binds 9101; a's friends list must then
		// hold exactly b, under b's display name.
		use("b");
		String b = login();
		server.player(b).displayName = "Bob";
		bindTwitter(9102);
		use("a");
		String a = login();
		bindTwitter(9101);
		await(() -> call("getIsFetchFriends").equals(1) && call("getIsFetchPresents").equals(1));

		call("getFriendsListSize", cb);
		await(() -> calls.size() == 1);
		assertEquals(List.of(MSG, "getFriendsListSize", 1), calls.get(0));
		call("getFriendsList", cb, 0);
		assertEquals(List.of(MSG, "getFriendsList", 0, b, "Bob", 1), calls.get(1));
		// The friend's icon is saved asynchronously as id_ plus the Calrinex id plus .png in the
		// documents directory.
		File icon = new File(CoronaEnvironment.getDocumentsDirectory(app), "id_" + b + ".png");
		await(icon::exists);

		call("asyncUnbindTwitterAccount", cb);
		await(() -> call("getIsUnBindedTwitter").equals(1));
		// After unbinding, no uci key starting with "twitter:" may remain on the server for player
		// a.
		assertFalse(server.player(a).ucis.keySet().stream().anyMatch(u -> u.startsWith("twitter:")));
	}

	@Test
	public void presentIsSentFetchedListedAndReceived() {
		use("b");
		String b = login();
		use("a");
		String a = login();
		call("asyncSendPresent", cb, b, "coin", "{\"n\":3}", "from a");
		// The server keeps the recipient as an int, so b's id string is parsed for the comparison.
		await(() -> server.presents.values().stream().anyMatch(p -> p.to == Integer.parseInt(b)));
		// Switching back restores b's saved preferences, so this login resumes as player b.
		use("b");
		login();
		call("asyncFetchPresents", cb);
		await(() -> presentsSize().equals(1));
		assertEquals(List.of(MSG, "getPresentsListSize", "SUCCESS", 1), last());
		call("getPresentsList", cb, 0);
		List<Object> row = last();
		// Index 3 is skipped here; it is the value passed to asyncReceivePresent below. Indexes 4
		// to 6 must match the kind, the payload and the sender a, and index 9 a slash-separated
		// date-time.
		assertEquals(List.of(MSG, "getPresentsList", 0), row.subList(0, 3));
		assertEquals(List.of("coin", "{\"n\":3}", a), row.subList(4, 7));
		assertTrue(((String) row.get(9)).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(1, call("getIsFetchPresents"));

		call("asyncReceivePresent", cb, row.get(3), "coin");
		await(() -> last().get(1).equals("asyncReceivePresent"));
		assertEquals(List.of(MSG, "asyncReceivePresent", "SUCCESS", row.get(3), "coin"), last());
		// Receiving removes the present from b's list and records one received present for b on
		// the server.
		await(() -> presentsSize().equals(0));
		assertEquals(1, server.player(b).received.size());
		call("getPresentsList", cb, 0);
		// With the list empty, index 0 still answers with a full row of "no" fields, 0 and a fixed
		// date rather than an error.
		assertEquals(List.of(MSG, "getPresentsList", 0, "no", "no", "no", "no", "no", 0, "2015/03/01 11:11:11"), last());
	}

	@Test
	public void playScoreIsKeptAcrossASecondInit() {
		login();
		call("calrinexStartPlay");
		// call() cuts the returned number to int, so 1234.9 reads back as 1234.
		call("calrinexSetScore", cb, 1234.9);
		assertEquals(1234, call("calrinexGetScore"));
		// A second init must keep the score set since calrinexStartPlay.
		call("init", cb, 0);
		await(() -> calls.size() == 1);
		assertEquals(1234, call("calrinexGetScore"));
	}

	@Test
	public void stageRankingsAreSentFetchedAndListed() {
		String id = login();
		// The score 500.7 is read back as 500 because cb cuts numbers to int.
		call("asyncSendScoreWithStage", cb, 500.7, "st91", "{}");
		await(() -> rankingSize("Current", "st91") == 1);

		call("asyncFetchRankingCurrentWithStage", cb, "st91");
		// 2 while the fetch runs, 1 once it is done.
		assertEquals(2, call("getIsFetchRankings"));
		await(() -> call("getIsFetchRankings").equals(1));
		// Cleared so that the list row is at index 0.
		calls.clear();
		call("getRankingCurrentWithStageList", cb, "st91", 0);
		assertEquals(List.of(MSG, "getRankingCurrentWithStageList", "SUCCESS", 1, 500, id), calls.get(0).subList(0, 6));
		assertEquals(1, calls.get(0).get(8));
		// This date uses dashes, unlike the slash-separated date in present rows.
		assertTrue(((String) call("getCurrentLimitDate")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// After closePeriod, the previous-period ranking for st91 must show the 500 score.
		server.closePeriod();
		call("asyncFetchRankingPreviousWithStage", cb, "st91");
		await(() -> rankingSize("Previous", "st91") == 1);
		call("getRankingPreviousWithStageList", cb, "st91", 0);
		assertEquals(500, calls.get(calls.size() - 1).get(4));
		// A stage that was never fetched gives only ERROR.
		call("getRankingPreviousWithStageList", cb, "never-fetched", 0);
		assertEquals(List.of(MSG, "getRankingPreviousWithStageList", "ERROR"), calls.get(calls.size() - 1));
	}

	@Test
	public void accessPageReachesTheServerAndNetworkIsReported() {
		String id = login();
		call("asyncUpdateUserAccessPage", cb, "title");
		await(() -> server.player(id).accessPages.contains("title"));
		assertEquals(1, call("getActiveNetworkInfo"));
		// With the active network cleared, getActiveNetworkInfo returns 0 instead of 1.
		noNetwork();
		assertEquals(0, call("getActiveNetworkInfo"));
	}

	@Test
	public void presentsFetchFailingWithoutNetworkEndsThePoll() {
		login();
		noNetwork();
		call("asyncFetchPresents", cb);
		// Without network the fetch fails, and the flag ends at 0 rather than staying at 2.
		idle();
		assertEquals(0, call("getIsFetchPresents"));
	}

	@Test
	public void playGamesCallsReachTheGamesClient() {
		assertEquals(0, call("gpgsIsSignedIn"));
		// Requested before gpgsInit, so the later assertion shows it is dropped and not kept for
		// after sign-in.
		call("gpgsRequestUnlockAchievement", "dropped");
		call("gpgsInit");
		idle();
		assertEquals(1, call("gpgsIsSignedIn"));
		// Scores reach the leaderboard as whole numbers: 1500.8 is stored as 1500.
		call("gpgsRequestSendHiscore", "hiscore", 1500.8);
		call("gpgsRequestSendDistance", "distance", 42);
		call("gpgsRequestUnlockAchievement", "first-run");
		assertEquals(1500L, (long) Games.Leaderboards.bestScores.get("hiscore"));
		assertEquals(42L, (long) Games.Leaderboards.bestScores.get("distance"));
		assertTrue(Games.Achievements.unlocked.contains("first-run"));
		assertFalse(Games.Achievements.unlocked.contains("dropped"));

		call("gpgsShowLeaderboards");
		call("gpgsShowAchievements");
		// Both views are started for result with RC_UNUSED; achievements is the first one read
		// back here.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shownForResult().intent.getAction());
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shownForResult().intent.getAction());
	}

	@Test
	public void trackerFunctionsSendTheirHits() {
		call("screeneasytracker", cb, "title");
		call("eventeasytracker", cb, "tap");
		idle();
		List<Map<String, String>> hits = tracker().hits;
		// The screen hit and then the event hit are the last two hits.
		Map<String, String> screen = hits.get(hits.size() - 2), event = hits.get(hits.size() - 1);
		assertEquals(List.of("screenview", "title", "1"), List.of(screen.get("&t"), screen.get("&cd"), screen.get("&ate")));
		// The event name fills category, action and label alike.
		assertEquals(List.of("event", "tap", "tap", "tap"), List.of(event.get("&t"), event.get("&ec"), event.get("&ea"), event.get("&el")));
	}

	@Test
	public void toNamekoNeoOpensTheSisterAppOrItsStorePage() {
		// With activity checking on, startActivity fails for an intent nothing resolves, so the
		// registered resolve infos decide which address opens.
		shadowOf(app).checkActivities(true);
		String store = "https://play.google.com/store/apps/details?id=jp.co.beeworks.mushroomNEO";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), new ResolveInfo());
		call("toNamekoNeo", "r1");
		idle();
		// Only the store address resolves, so the store page opens and the store screen name is
		// tracked.
		assertEquals(store, started("play.google.com").getDataString());
		assertEquals("nameko_store_from_chariso3rd", tracker().hits.get(tracker().hits.size() - 1).get("&cd"));

		Intent campaign = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.co.beeworks.mushroomNEO://app/campaign"));
		// Once the campaign address also resolves, it is opened instead, carrying the fixed cid
		// and the argument r2 as rid.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(campaign, new ResolveInfo());
		call("toNamekoNeo", "r2");
		idle();
		Intent opened = started("app/campaign");
		assertEquals(campaign.getData(), opened.getData());
		assertEquals(List.of("de22efcc", "r2"), List.of(opened.getStringExtra("cid"), opened.getStringExtra("rid")));
		assertEquals("nameko_start_from_chariso3rd", tracker().hits.get(tracker().hits.size() - 1).get("&cd"));
	}

	private void start() {
		game = Robolectric.buildActivity(Chariso3rdraceCoronaActivity.class).setup();
		// Every call() works on this Lua state of the current activity, so use() reassigns it with
		// each new activity.
		L = game.get().getRuntime().getLuaState();
	}

	private void require() {
		L.getGlobal("require");
		L.pushString(MODULE);
		// Leaves the module table on top of the stack.
		L.call(1, 1);
	}

	/** Lua: module.function(args), giving its first result (a number as Integer); a JavaFunction is a Lua function. */
	private Object call(String function, Object... args) {
		// Stack after the call: module table, then result; pop(2) removes both, so each call
		// leaves the stack as it found it.
		require();
		L.getField(-1, function);
		for (Object a : args) {
			if (a instanceof JavaFunction) L.pushJavaFunction((JavaFunction) a);
			else if (a instanceof Number) L.pushNumber(((Number) a).doubleValue());
			else L.pushString((String) a);
		}
		L.call(args.length, 1);
		// Only the first result is kept; numbers are cut to int, so flags compare with Integer 0,
		// 1 or 2.
		Object result = L.type(-1) == LuaType.NUMBER ? (Object) (int) L.toNumber(-1) : L.toString(-1);
		L.pop(2);
		return result;
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	private static void await(BooleanSupplier condition) {
		// Checked before the first idle, so a condition that already holds costs no wait; 500
		// rounds of 20 ms give the 10 s bound, then assertTrue fails.
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 500 && !met; i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	/** init(cb, 0), as the game's first script does; returns the Calrinex id once logged in. */
	private String login() {
		calls.clear();
		call("init", cb, 0);
		// Both must hold: Calrinex initialised and logged in as a member.
		await(() -> Calrinex.hasInitialized() && Calrinex.isLoggedinMember());
		String id = Calrinex.getCalrinexId();
		// Cleared again so callbacks from this init don't count in the test.
		calls.clear();
		return id;
	}

	/** Switches the device to another install of the game (its own stored data; a new one starts empty) and starts the game there. */
	private void use(String name) {
		game.pause().stop().destroy();
		SharedPreferences prefs = app.getSharedPreferences("local", Context.MODE_PRIVATE);
		// The current install's preferences are saved before they are cleared.
		installs.put(install, new HashMap<String, Object>(prefs.getAll()));
		SharedPreferences.Editor e = prefs.edit().clear();
		// A name not seen before gets an empty map, so its install starts with cleared
		// preferences; saved values are written back by type, with any other type taken as a
		// String.
		for (Map.Entry<String, ?> v : installs.getOrDefault(name, Map.of()).entrySet()) {
			if (v.getValue() instanceof Boolean) e.putBoolean(v.getKey(), (Boolean) v.getValue());
			else if (v.getValue() instanceof Long) e.putLong(v.getKey(), (Long) v.getValue());
			else if (v.getValue() instanceof Integer) e.putInt(v.getKey(), (Integer) v.getValue());
			else e.putString(v.getKey(), (String) v.getValue());
		}
		e.commit();
		// The synced database is deleted only for a name not seen before.
		if (!installs.containsKey(name)) app.deleteDatabase("syncedUci.db");
		install = name;
		start();
	}

	/** asyncBindTwitterAccount, signing in at the browser that it opens; the binding and the friends fetch end. */
	private void bindTwitter(long twitterId) throws Exception {
		call("asyncBindTwitterAccount", cb);
		// The screen_name parameter user plus the Twitter id picks the account; the Location of
		// the answer, an app address, is delivered to the running activity as a new intent.
		HttpURLConnection c = (HttpURLConnection) new URL(started("/oauth/auth").getDataString() + "&screen_name=user" + twitterId).openConnection();
		c.setInstanceFollowRedirects(false);
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))));
		// Waits for the bind flag at 1 and the friends fetch no longer in progress (2).
		await(() -> call("getIsBindedTwitter").equals(1) && !call("getIsFetchFriends").equals(2));
	}

	/** The next activity started with an address that contains part (the browser, another app). */
	private Intent started(String part) {
		Intent[] view = new Intent[1];
		// Started activities that don't match are popped and skipped; String.valueOf turns a null
		// data string into "null", so contains never sees null.
		await(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null && String.valueOf(view[0].getDataString()).contains(part));
		return view[0];
	}

	private ShadowActivity.IntentForResult shownForResult() {
		ShadowActivity.IntentForResult r = shadowOf(game.get()).getNextStartedActivityForResult();
		// Play Games views must be started with RC_UNUSED.
		assertEquals(Chariso3rdraceCoronaActivity.RC_UNUSED, r.requestCode);
		return r;
	}

	private List<Object> last() {
		return calls.get(calls.size() - 1);
	}

	private Object presentsSize() {
		call("getPresentsListSize", cb);
		// Index 3 of the getPresentsListSize callback holds the count, after the message name,
		// function name and status.
		return last().get(3);
	}

	private int rankingSize(String period, String stage) {
		calls.clear();
		// Calls is cleared first so the size callback is at index 0; its index 3 holds the size.
		call("getRanking" + period + "WithStageSize", cb, stage);
		return (Integer) calls.get(0).get(3);
	}

	private void noNetwork() {
		// A null active network is what getActiveNetworkInfo and the fetches see as no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private Tracker tracker() {
		return ((Chariso3rdraceCoronaApplication) app).getTracker();
	}
}
