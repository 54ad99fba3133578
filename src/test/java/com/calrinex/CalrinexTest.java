/*
 * Drives the Calrinex client API under Robolectric against a local game server and a Twitter
 * server, both started anew for each test. It covers login, presents, scores and rankings, SNS
 * binding and sign-in, the friend graph and icons. Each async call gets a callback from the login,
 * simple, ranking or score helpers, and that callback writes its outcome into a Box. await and
 * awaitError then run the main looper until the Box is done. use simulates several installs of the
 * game by saving and swapping the "local" shared preferences under an install name and restarting
 * the client, so one test can act as several players in turn.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.facebook.Request;
import com.facebook.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import servers.CalrinexServer;
import servers.TwitterServer;

/** Account, presents, scores and rankings, SNS binding, the friend graph and icons,
 * against the game-server, Twitter and Facebook stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CalrinexTest {
	/**
	 * Assertions read this server's players and scores directly; best reads the scores while
	 * holding the server's lock.
	 */
	CalrinexServer server;
	TwitterServer twitter;
	Activity activity;
	/**
	 * Snapshot of the "local" preferences of each install that use has left, keyed by install
	 * name; a name not yet here starts with empty preferences.
	 */
	private final Map<String, Map<String, ?>> installs = new HashMap<String, Map<String, ?>>();
	/**
	 * Install whose preferences are currently live; use saves the live preferences under this name
	 * before switching away.
	 */
	private String install = "a";

	/** Collects one callback's result. */
	static class Box {
		/**
		 * Success value; await requires it to be non-null, so the simple callback stores an empty
		 * string.
		 */
		Object value;
		/**
		 * Set only by the icon callback in requestIcon.
		 */
		String key;
		Date date;
		/**
		 * Failure code; stays null when the call succeeds.
		 */
		CalrinexError error;
		/**
		 * Set by ok and fail and polled by await and awaitError, so a callback that never fires
		 * ends in the 10 s timeout.
		 */
		boolean done;
	}

	@Before
	public void setUp() throws Exception {
		// The server's URL reaches the client through the calrinex.baseHost system property, which
		// is set here before initialize runs.
		server = CalrinexServer.start();
		System.setProperty("calrinex.baseHost", server.url());
		twitter = TwitterServer.start().setProperties();
		// The active Facebook session is static, process-wide state, so one left by an earlier
		// test is cleared.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calrinex.initialize(activity, "YOUR_CALRINEX_KEY", "YOUR_CALRINEX_TOKEN", false, false);
	}

	@After
	public void tearDown() {
		// Ends the client after every test; the next setUp initializes it again.
		Calrinex.onDestroy();
	}

	@Test
	public void startRegistersThenLogsInWithTheStoredIdentity() {
		// The first auto-login on an empty install registers it and returns the new id.
		String id = login();
		assertTrue(Calrinex.isLoggedinMember());
		assertEquals(id, Calrinex.getCalrinexId());

		// After onDestroy and initialize, the stored identity logs in again with the same id.
		restart();
		assertEquals(id, login());

		// The server already knows the device: "already registered" leads to asyncLogin, as LuaLoader does.
		new LocalDB(activity).setRegistered(false);
		Box b = new Box();
		Calrinex.asyncAutoLogin(login(b));
		assertEquals(CalrinexError.AlreadyRegistered, awaitError(b));
		b = new Box();
		// A plain login on the same install still yields the same id.
		Calrinex.asyncLogin(login(b));
		assertEquals(id, await(b));
	}

	@Test
	public void presentWithABadCategoryOrToOneselfIsRefused() {
		String a = play("a");
		Box box = new Box();
		// A malformed category is refused synchronously: the error is already in the box without
		// running the looper.
		Calrinex.asyncSendPresent(a, "coin-3", "{}", null, simple(box));
		assertEquals(CalrinexError.InvalidAPIParameter, box.error);
		box = new Box();
		// A valid category sent to one's own id is refused only after the server round trip, so
		// the looper has to run.
		Calrinex.asyncSendPresent(a, "coin", "{}", null, simple(box));
		assertEquals(CalrinexError.InvalidAPIParameter, awaitError(box));
	}

	@Test
	public void scoresFromTwoPlayersGiveTheRankings() {
		// Player a sends 300 and player b sends 500 on stage st4, each from its own install, and
		// the ranking is then fetched as b.
		String a = play("a");
		sendScore(300, "st4");
		String b = play("b");
		sendScore(500, "st4");

		Box box = new Box();
		Calrinex.asyncFetchRankingCurrentWithStage("st4", ranking(box));
		List<RankingItem> current = await(box);
		// Expects two items, 6 values / 3 per item: b at rank 1 with 500, then a at rank 2 with
		// 300.
		assertRanks(current, b, 1, 500, a, 2, 300);
		// The ranking is fetched as b, so a's entry at index 1 is not marked as self.
		assertFalse(current.get(1).isSelf());
	}

	@Test
	public void scoreNotSentIsSentOnTheNextLogin() {
		String a = play("a");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the send fails at once with NetworkFlightMode, without a server
		// round trip.
		shadowOf(cm).setActiveNetworkInfo(null);
		Box box = new Box();
		Calrinex.asyncSendScore(700, "", score(box));
		assertEquals(CalrinexError.NetworkFlightMode, box.error);
		// Puts back the network info saved above.
		shadowOf(cm).setActiveNetworkInfo(network);

		// The restart and login make the client resend the stored score; no callback reports that,
		// so awaitTrue polls the server's table instead.
		restart();
		login();
		// Sent without a stage, it is resent without one (not under the stage "null").
		awaitTrue(() -> best("").containsKey(Integer.parseInt(a)));
		assertEquals(700, (int) best("").get(Integer.parseInt(a)));
		assertFalse(best("null").containsKey(Integer.parseInt(a)));

		// An unsent score of a stage doesn't replace a later score sent without a stage.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The 900 on st2 is held back while the 800 without a stage goes through.
		Calrinex.asyncSendScoreWithStage(900, "st2", "", score(box = new Box()));
		assertEquals(CalrinexError.NetworkFlightMode, box.error);
		shadowOf(cm).setActiveNetworkInfo(network);
		Calrinex.asyncSendScore(800, "", score(box = new Box()));
		await(box);
		// Once the 800 is acknowledged, the stageless best is still 800.
		assertEquals(800, (int) best("").get(Integer.parseInt(a)));
	}

	@Test
	public void graphSendsNewTwitterFriendsAndFriendsWhoPlayAreFetched() throws Exception {
		twitter.addUser(301, "Alice");
		twitter.addUser(302, "Bob", 301);
		twitter.addUser(303, "Carol", 301);
		twitter.addUser(304, "Dan");
		twitter.follow(301, 304);
		String b = play("b");
		bindTwitter(302);
		play("a");
		bindTwitter(301);

		// The first diff lists the bound Twitter account's new friends, Bob and Carol, even though
		// Carol has no player; Dan is not listed.
		assertEquals(Set.of("Bob", "Carol"), updateGraph().stream().map(Friend::getDisplayName).collect(Collectors.toSet()));
		// fetchFriends returns only friends who play, so only Bob, with b's Calrinex id.
		List<Friend> friends = fetchFriends();
		assertEquals(1, friends.size());
		assertEquals(b, friends.get(0).getCalrinexId());
		assertEquals("Bob", friends.get(0).getDisplayName());
		assertTrue(friends.get(0).isUsingApp());
		// A second diff is empty because the friends were already sent once.
		assertTrue(updateGraph().isEmpty());
	}

	@Test
	public void friendIconsComeFromTheServerOrTheSnsPicture() throws Exception {
		twitter.addUser(401, "Alice");
		twitter.addUser(402, "Bob", 401);
		twitter.addUser(403, "Carol", 401);
		String b = play("b");
		bindTwitter(402);
		Box box = new Box();
		// b uploads a 16 by 16 icon; c uploads none.
		Calrinex.asyncUpdateIcon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), simple(box));
		await(box);
		String c = play("c");
		bindTwitter(403);
		play("a");
		bindTwitter(401);
		updateGraph();
		fetchFriends();

		// b's icon comes from the server, and the key reported is b's own id.
		assertEquals(b, fetchIcon(b).key);
		// c has no server icon, so the Twitter profile picture is used instead: the key is that
		// picture's URL, and the bitmap is 24 pixels wide, unlike b's 16.
		box = fetchIcon(c);
		assertTrue(box.key.contains("/profile_images/403_mini"));
		assertEquals(24, ((Bitmap) box.value).getWidth());
	}

	@Test
	public void facebookAccountIsBoundAndUnbound() {
		String a = play("a");
		Request.addUser("501", "Alice");
		Box box = new Box();
		// Binding opens the Facebook login; signInAtFacebook delivers its result, and the callback
		// then reports the player's own id.
		Calrinex.asyncBindFacebookAccount(login(box));
		signInAtFacebook("501");
		assertEquals(a, await(box));
		assertTrue(Calrinex.hasBindedFacebook());
		// The server stores the binding under the Uci string of the Facebook id, and unbinding
		// must remove exactly that key.
		String uci = Uci.facebook("501").toString();
		assertTrue(server.player(a).ucis.containsKey(uci));

		box = new Box();
		Calrinex.asyncUnbindFacebookAccount(simple(box));
		await(box);
		assertFalse(Calrinex.hasBindedFacebook());
		assertFalse(server.player(a).ucis.containsKey(uci));
	}

	@Test
	public void snsAccountsSignUpAndSignIn() throws Exception {
		twitter.addUser(601, "Alice");
		Box box = new Box();
		// Registers a new player on install a through Twitter user 601.
		Calrinex.asyncRegisterWithTwitter(login(box));
		signInAtTwitter(601);
		String id = await(box);
		assertTrue(server.player(id).ucis.containsKey(Uci.twitter("601").toString()));
		// A fresh install b signs in with the same Twitter account and gets the same id; installs
		// c and d check the same for Facebook.
		use("b");
		box = new Box();
		Calrinex.asyncLoginWithTwitter(login(box));
		signInAtTwitter(601);
		assertEquals(id, await(box));

		Request.addUser("602", "Bea");
		use("c");
		box = new Box();
		Calrinex.asyncRegisterWithFacebook(login(box));
		signInAtFacebook("602");
		id = await(box);
		use("d");
		box = new Box();
		Calrinex.asyncLoginWithFacebook(login(box));
		signInAtFacebook("602");
		assertEquals(id, await(box));
	}

	@Test
	public void unbindingFacebookWithoutItsIdLeavesTwitterBound() {
		play("a");
		LocalDB db = new LocalDB(activity);
		// Both flags are set only locally, with no binding on the server.
		db.setBindedFacebook(true);
		db.setBindedTwitter(true);
		Request.addUser("701", "Al");
		Calrinex.activateFacebookSession(new OnFacebookLoginCallback() {
			public void onSuccess(String facebookId, String accessToken) {
			}

			public void onError(CalrinexError error, String message) {
			}
		});
		signInAtFacebook("701");
		// The session is open; its "me" answer (the Facebook id) has not come in yet.
		Box box = new Box();
		Calrinex.asyncUnbindFacebookAccount(simple(box));
		// Without the Facebook id the unbind fails at once with AuthFailed, and only the Facebook
		// flag is cleared.
		assertEquals(CalrinexError.AuthFailed, box.error);
		assertFalse(db.hasBindedFacebook());
		assertTrue(db.hasBindedTwitter());
	}

	@Test
	public void withoutFacebookTwitterFriendsAreStillFound() throws Exception {
		Request.addUser("901", "Fay");
		use("f");
		Box box = new Box();
		Calrinex.asyncRegisterWithFacebook(login(box));
		signInAtFacebook("901");
		// f is created through Facebook and scores on st5, so the server knows f by a Facebook id.
		String f = await(box);
		sendScore(500, "st5");
		twitter.addUser(801, "Alice");
		twitter.addUser(802, "Bob", 801);
		// The Facebook SDK can't start without its application id.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.remove("com.facebook.sdk.ApplicationId");
		// Drops the session f opened, so the calls below find no active Facebook session.
		Session.setActiveSession(null);
		play("a");
		bindTwitter(801);
		// Twitter friends are still found while the Facebook SDK cannot start.
		assertEquals("Bob", updateGraph().get(0).getDisplayName());
		assertFalse(Calrinex.hasBindedFacebook());
		box = new Box();
		Calrinex.asyncBindFacebookAccount(login(box));
		// Binding Facebook fails synchronously with AuthFailed when the SDK cannot start.
		assertEquals(CalrinexError.AuthFailed, box.error);
		// A ranked player known by a Facebook id, with no server icon, has no picture.
		box = new Box();
		Calrinex.asyncFetchRankingCurrentWithStage("st5", ranking(box));
		await(box);
		assertEquals(CalrinexError.ObjectNotFound, awaitError(requestIcon(f)));
		// A stored Facebook binding counts only with a session, so it is not unbound.
		use("f");
		box = new Box();
		Calrinex.asyncUnbindFacebookAccount(simple(box));
		// The refusal comes synchronously, before any round trip.
		assertEquals(CalrinexError.InvalidAPIParameter, box.error);
	}

	/**
	 * Copies one period's best scores for a stage, keyed by numeric player id; a stage of "" and
	 * one of "null" are different keys, and a missing key gives an empty map. The copy is made
	 * while holding the server's lock.
	 */
	private Map<Integer, Integer> best(String stage) {
		synchronized (server) {
			return new HashMap<Integer, Integer>(server.scores.getOrDefault(server.period + "/" + stage, new HashMap<Integer, Integer>()));
		}
	}

	/**
	 * Takes id, rank and score for each item, in ranking order; for example (b, 1, 500, a, 2, 300)
	 * expects exactly two items, with rank and score compared as boxed values.
	 */
	private static void assertRanks(List<RankingItem> items, Object... idRankScore) {
		assertEquals(idRankScore.length / 3, items.size());
		for (int i = 0; i < items.size(); i++) {
			assertEquals(idRankScore[i * 3], items.get(i).getFriend().getCalrinexId());
			assertEquals(idRankScore[i * 3 + 1], items.get(i).getRank());
			assertEquals(idRankScore[i * 3 + 2], items.get(i).getScore());
		}
	}

	/**
	 * Waits for success; an error fails the test inside await.
	 */
	private void sendScore(int score, String stage) {
		Box box = new Box();
		Calrinex.asyncSendScoreWithStage(score, stage, "{}", score(box));
		await(box);
	}

	/** Closes this start of the game and starts it again. */
	void restart() {
		// Same order and arguments as tearDown followed by setUp, without restarting the servers.
		Calrinex.onDestroy();
		Calrinex.initialize(activity, "YOUR_CALRINEX_KEY", "YOUR_CALRINEX_TOKEN", false, false);
	}

	/**
	 * Auto-login on the current install, which registers it first when its preferences are empty.
	 */
	String login() {
		Box b = new Box();
		Calrinex.asyncAutoLogin(login(b));
		return await(b);
	}

	/** Switches to another install of the game and logs in there. */
	String play(String name) {
		use(name);
		return login();
	}

	/** Switches to another install of the game (its own stored data; a new one starts empty) and starts it there. */
	void use(String name) {
		// The client keeps its state in the "local" preferences, so a snapshot of them is filed
		// under the current install before switching.
		SharedPreferences prefs = activity.getSharedPreferences("local", Context.MODE_PRIVATE);
		installs.put(install, new HashMap<String, Object>(prefs.getAll()));
		// A new or empty install also loses all synced Uci rows, which live outside these
		// preferences.
		if (installs.getOrDefault(name, Map.of()).isEmpty()) {
			new SyncedUciDBHelper(activity).removeAllUci();
		}
		SharedPreferences.Editor e = prefs.edit().clear();
		// Writes each saved value back with the setter that matches its boxed type; any value that
		// is not Boolean, Long or Integer is written as a String.
		for (Map.Entry<String, ?> v : installs.getOrDefault(name, new HashMap<String, Object>()).entrySet()) {
			if (v.getValue() instanceof Boolean) {
				e.putBoolean(v.getKey(), (Boolean) v.getValue());
			} else if (v.getValue() instanceof Long) {
				e.putLong(v.getKey(), (Long) v.getValue());
			} else if (v.getValue() instanceof Integer) {
				e.putInt(v.getKey(), (Integer) v.getValue());
			} else {
				e.putString(v.getKey(), (String) v.getValue());
			}
		}
		// commit writes synchronously, so the client restarted below reads the swapped values.
		e.commit();
		install = name;
		// Restarts so the client loads its state from the swapped preferences.
		restart();
	}

	static void ok(Box b, Object value) {
		b.value = value;
		b.done = true;
	}

	static void fail(Box b, CalrinexError error) {
		b.error = error;
		b.done = true;
	}

	static OnLoginCallback login(Box b) {
		return new OnLoginCallback() {
			public void onSuccess(String calrinexId) {
				ok(b, calrinexId);
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}

	/**
	 * Stores an empty string so that await, which needs a non-null value, passes.
	 */
	static SimpleCalrinexCallback simple(Box b) {
		return new SimpleCalrinexCallback() {
			public void onSuccess() {
				ok(b, "");
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}

	static OnFetchRankingCallback ranking(Box b) {
		return new OnFetchRankingCallback() {
			public void onSuccess(List<RankingItem> items, Date lastUpdate) {
				ok(b, items);
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}

	static OnSendScoreCallback score(Box b) {
		return new OnSendScoreCallback() {
			public void onSuccess(List<RankingItem> items, Date lastUpdate) {
				ok(b, items);
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}

	/** The browser: opens the authorize page that TwitterAccessor started, signs in there and comes back to the app. */
	void signInAtTwitter(long twitterId) throws Exception {
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] view = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so any other started activities
		// are skipped until an ACTION_VIEW appears.
		awaitTrue(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(view[0].getAction()));
		// The screen_name built from the id tells the server which Twitter user signs in.
		HttpURLConnection c = (HttpURLConnection) new URL(view[0].getDataString() + "&screen_name=user" + twitterId).openConnection();
		// Redirects are not followed, so the callback URL in the Location header can be read and
		// handed to the client as a new VIEW intent.
		c.setInstanceFollowRedirects(false);
		Calrinex.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))));
	}

	/** The Facebook login screen answers the activity. */
	static void signInAtFacebook(String facebookId) {
		// Reports a successful Facebook login result that carries the user id in its extras.
		Calrinex.onActivityResult(Session.LOGIN_REQUEST, Activity.RESULT_OK, new Intent().putExtra("user_id", facebookId));
	}

	/**
	 * Returns the id reported by the binding callback.
	 */
	String bindTwitter(long twitterId) throws Exception {
		Box box = new Box();
		Calrinex.asyncBindTwitterAccount(login(box));
		signInAtTwitter(twitterId);
		return await(box);
	}

	static List<Friend> updateGraph() {
		Box box = new Box();
		Calrinex.asyncUpdateGraphDiff(new OnUpdateGrapheCallback() {
			public void onSuccess(List<Friend> friends) {
				ok(box, friends);
			}

			public void onError(CalrinexError error, String message) {
				fail(box, error);
			}
		});
		return await(box);
	}

	static List<Friend> fetchFriends() {
		Box box = new Box();
		Calrinex.asyncFetchFriends(new OnFetchFriendsCallback() {
			public void onSuccess(List<Friend> friends) {
				ok(box, friends);
			}

			public void onError(CalrinexError error, String message) {
				fail(box, error);
			}
		});
		return await(box);
	}

	/**
	 * Returns the whole Box so the caller can read the key as well as the bitmap.
	 */
	static Box fetchIcon(String calrinexId) {
		Box box = requestIcon(calrinexId);
		await(box);
		return box;
	}

	/** Asks for the icon and returns at once; the box gets the result. */
	static Box requestIcon(String calrinexId) {
		Box box = new Box();
		Calrinex.asyncFetchIcon(calrinexId, new OnFetchImageCallback() {
			public void onSuccess(String key, Bitmap bitmap) {
				box.key = key;
				ok(box, bitmap);
			}

			public void onError(CalrinexError error, String message) {
				fail(box, error);
			}
		});
		return box;
	}

	/** Runs the main looper until the callback has arrived (10 s at most) and returns its success value. */
	@SuppressWarnings("unchecked")
	static <T> T await(Box b) {
		awaitTrue(() -> b.done);
		// A failure code fails the test here instead of producing a null value.
		assertEquals(null, b.error);
		assertNotNull(b.value);
		return (T) b.value;
	}

	/**
	 * Returns the error without checking it; the result is null if the call succeeded.
	 */
	static CalrinexError awaitError(Box b) {
		awaitTrue(() -> b.done);
		return b.error;
	}

	static void awaitTrue(BooleanSupplier condition) {
		// Tests the condition before each round, fails after 10 s, runs every due main-looper
		// task, then sleeps 5 ms so work on other threads can progress.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
