package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servers.CalrinexServer;

/** Account, display name, presents, scores and rankings, and access pages, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalrinexTest {
	CalrinexServer server;
	Activity activity;
	private final Map<String, Map<String, ?>> installs = new HashMap<String, Map<String, ?>>();
	private String install = "a";

	/** Collects one callback's result. */
	static class Box {
		Object value;
		Date date;
		CalrinexError error;
		boolean done;
	}

	@Before
	public void setUp() throws Exception {
		server = CalrinexServer.start();
		System.setProperty("calrinex.baseHost", server.url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calrinex.initialize(activity, "YOUR_CALRINEX_KEY", "YOUR_CALRINEX_TOKEN", false, false);
	}

	@After
	public void tearDown() {
		Calrinex.onDestroy();
	}

	@Test
	public void startRegistersThenLogsInWithTheStoredIdentity() {
		String id = login();
		assertTrue(Calrinex.isLoggedinMember());
		assertEquals(id, Calrinex.getCalrinexId());

		restart();
		assertEquals(id, login());

		// The server already knows the device: "already registered" leads to asyncLogin, as LuaLoader does.
		new LocalDB(activity).setRegistered(false);
		Box b = new Box();
		Calrinex.asyncAutoLogin(login(b));
		assertEquals(CalrinexError.AlreadyRegistered, awaitError(b));
		b = new Box();
		Calrinex.asyncLogin(login(b));
		assertEquals(id, await(b));
	}

	@Test
	public void displayNameIsStoredAndFetchedById() {
		String a = play("a");
		assertEquals("あき", updateAndFetchName("あき", a));
		String b = play("b");
		updateAndFetchName("Ben", b);
		play("a");
		Box box = new Box();
		Calrinex.asyncFetchDisplayName(b, name(box));
		assertEquals("Ben", await(box));
	}

	@Test
	public void presentReachesTheOtherPlayerAndIsReceived() {
		String b = play("b");
		String a = play("a");
		Box box = new Box();
		Calrinex.asyncSendPresent(b, "coin", "{\"n\":3}", "from a", simple(box));
		await(box);

		box = new Box();
		Calrinex.asyncSendPresent(b, "coin-3", "{}", null, simple(box));
		assertEquals(CalrinexError.InvalidAPIParameter, box.error);
		box = new Box();
		Calrinex.asyncSendPresent(a, "coin", "{}", null, simple(box));
		assertEquals(CalrinexError.InvalidAPIParameter, awaitError(box));

		play("b");
		List<Present> presents = fetchPresents();
		assertEquals(1, presents.size());
		Present p = presents.get(0);
		assertEquals("coin", p.getCategory());
		assertEquals("{\"n\":3}", p.getContent());
		assertEquals(a, p.getSentFrom().getCalrinexId());
		assertTrue(new Date().getTime() - p.getSentAt().getTime() < 60000);

		box = new Box();
		Calrinex.asyncReceievePresent(p.getId(), simple(box));
		await(box);
		assertEquals(p.getId(), server.player(b).received.get(0).id);
		assertTrue(fetchPresents().isEmpty());
	}

	@Test
	public void scoresFromTwoPlayersGiveTheRankings() {
		String a = play("a");
		sendScore(300, "st4");
		String b = play("b");
		sendScore(500, "st4");
		sendScore(200, "st4");

		Box box = new Box();
		Calrinex.asyncFetchRankingCurrentWithStage("st4", ranking(box));
		List<RankingItem> current = await(box);
		assertRanks(current, b, 1, 500, a, 2, 300);
		assertTrue(current.get(0).isSelf());
		assertTrue(box.date.after(new Date()));

		server.closePeriod();
		box = new Box();
		Calrinex.asyncFetchRankingPreviousWithStage("st4", ranking(box));
		assertRanks(await(box), b, 1, 500, a, 2, 300);
		box = new Box();
		Calrinex.asyncFetchRankingCurrentWithStage("st4", ranking(box));
		assertTrue(((List<?>) await(box)).isEmpty());
	}

	@Test
	public void scoreNotSentIsSentOnTheNextLogin() {
		String a = play("a");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Box box = new Box();
		Calrinex.asyncSendScore(700, "", score(box));
		assertEquals(CalrinexError.NetworkFlightMode, box.error);
		shadowOf(cm).setActiveNetworkInfo(network);

		restart();
		login();
		// Sent without a stage, it is resent without one (not under the stage "null").
		awaitTrue(() -> best("").containsKey(Integer.parseInt(a)));
		assertEquals(700, (int) best("").get(Integer.parseInt(a)));
		assertFalse(best("null").containsKey(Integer.parseInt(a)));
	}

	@Test
	public void accessPageReachesTheServer() {
		String a = play("a");
		Box box = new Box();
		Calrinex.asyncUpdateUserAccessPage("ranking", simple(box));
		await(box);
		assertEquals("ranking", server.player(a).accessPages.get(0));
	}

	private Map<Integer, Integer> best(String stage) {
		synchronized (server) {
			return new HashMap<Integer, Integer>(server.scores.getOrDefault(server.period + "/" + stage, new HashMap<Integer, Integer>()));
		}
	}

	private static void assertRanks(List<RankingItem> items, Object... idRankScore) {
		assertEquals(idRankScore.length / 3, items.size());
		for (int i = 0; i < items.size(); i++) {
			assertEquals(idRankScore[i * 3], items.get(i).getFriend().getCalrinexId());
			assertEquals(idRankScore[i * 3 + 1], items.get(i).getRank());
			assertEquals(idRankScore[i * 3 + 2], items.get(i).getScore());
		}
	}

	private String updateAndFetchName(String name, String id) {
		Box box = new Box();
		Calrinex.asyncUpdateDisplayName(name, simple(box));
		await(box);
		box = new Box();
		Calrinex.asyncFetchDisplayName(id, name(box));
		return await(box);
	}

	private void sendScore(int score, String stage) {
		Box box = new Box();
		Calrinex.asyncSendScoreWithStage(score, stage, "{}", score(box));
		await(box);
	}

	private List<Present> fetchPresents() {
		Box box = new Box();
		Calrinex.asyncFetchPresents(new OnFetchPresentsCallback() {
			public void onSuccess(List<Present> presents) {
				ok(box, presents);
			}

			public void onError(CalrinexError error, String message) {
				fail(box, error);
			}
		});
		return await(box);
	}

	/** Closes this start of the game and starts it again. */
	void restart() {
		Calrinex.onDestroy();
		Calrinex.initialize(activity, "YOUR_CALRINEX_KEY", "YOUR_CALRINEX_TOKEN", false, false);
	}

	String login() {
		Box b = new Box();
		Calrinex.asyncAutoLogin(login(b));
		return await(b);
	}

	/** Switches to another install of the game (its own stored data) and starts it there. */
	String play(String name) {
		SharedPreferences prefs = activity.getSharedPreferences("local", Context.MODE_PRIVATE);
		installs.put(install, new HashMap<String, Object>(prefs.getAll()));
		SharedPreferences.Editor e = prefs.edit().clear();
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
		e.commit();
		install = name;
		restart();
		return login();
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

	static OnFetchDisplayNameCallback name(Box b) {
		return new OnFetchDisplayNameCallback() {
			public void onSuccess(String calrinexId, String displayName) {
				ok(b, displayName);
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}

	static OnFetchRankingCallback ranking(Box b) {
		return new OnFetchRankingCallback() {
			public void onSuccess(List<RankingItem> items, Date lastUpdate) {
				b.date = lastUpdate;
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

	/** Runs the main looper until the callback has arrived (10 s at most) and returns its success value. */
	@SuppressWarnings("unchecked")
	static <T> T await(Box b) {
		awaitTrue(() -> b.done);
		assertEquals(null, b.error);
		assertNotNull(b.value);
		return (T) b.value;
	}

	static CalrinexError awaitError(Box b) {
		awaitTrue(() -> b.done);
		return b.error;
	}

	static void awaitTrue(BooleanSupplier condition) {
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
