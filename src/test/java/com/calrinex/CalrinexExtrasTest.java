/*
 * Tests further Calrinex SDK calls against a local CalrinexServer, reusing CalrinexTest for setup,
 * its Box holders and its callback adapters (simple, login, score, ranking), which fill a Box with
 * a value or an error. installs.play switches to another install of the game and returns its
 * Calrinex id, so one test can act as several players; playing the same name again gives back the
 * same id. await and awaitError block until a Box is filled. icons, image and text add adapters
 * for callback kinds CalrinexTest lacks. tearDown calls Calrinex.onDestroy after each test.
 */
package com.calrinex;

import static com.calrinex.CalrinexTest.await;
import static com.calrinex.CalrinexTest.awaitError;
import static com.calrinex.CalrinexTest.fail;
import static com.calrinex.CalrinexTest.login;
import static com.calrinex.CalrinexTest.ok;
import static com.calrinex.CalrinexTest.ranking;
import static com.calrinex.CalrinexTest.score;
import static com.calrinex.CalrinexTest.simple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.calrinex.CalrinexTest.Box;

import servers.CalrinexServer;

/** Invites, related items, user data, icons and banners, other ranking views, phone-number accounts and mock mode. */
@RunWith(RobolectricTestRunner.class)
public class CalrinexExtrasTest {
	/**
	 * Copied from installs in setUp, after installs has started them.
	 */
	CalrinexServer server;
	Activity activity;
	/** Starts the server and the SDK, and switches between installs of the game (see CalrinexTest.play). */
	CalrinexTest installs = new CalrinexTest();

	@Before
	public void setUp() throws Exception {
		// Runs CalrinexTest's own setup so the server, activity and SDK exist before any test.
		installs.setUp();
		server = installs.server;
		activity = installs.activity;
	}

	@After
	public void tearDown() {
		Calrinex.onDestroy();
	}

	@Test
	public void invitesAreRegisteredAndRewardsTaken() {
		String a = installs.play("a");
		// The first-version code is read locally, while the second-version code below is fetched
		// from the server.
		String code = Calrinex.getInviteCode();
		Box box = new Box(), v2 = new Box(), data = new Box();
		Calrinex.asyncInviteCodeV2GetCode(new OnFetchInviteCodeV2GetCodeCallback() {
			public void onSuccess(String code) {
				ok(v2, code);
			}

			public void onError(CalrinexError error, String message) {
				fail(v2, error);
			}
		});
		String codeV2 = await(v2);

		// Install b registers a's code; a second registration of the same code fails with
		// AlreadyInvited.
		installs.play("b");
		Calrinex.asyncRegisterInviteCode(code, simple(box = new Box()));
		await(box);
		Calrinex.asyncRegisterInviteCode(code, simple(box = new Box()));
		assertEquals(CalrinexError.AlreadyInvited, awaitError(box));
		// b also enters a's second-version code, which makes a's invited count 1.
		Calrinex.asyncInviteCodeV2Input(codeV2, simple(box = new Box()));
		await(box);

		assertEquals(a, installs.play("a"));
		// A player entering their own code gets OwnCode.
		Calrinex.asyncInviteCodeV2Input(codeV2, simple(box = new Box()));
		assertEquals(CalrinexError.OwnCode, awaitError(box));
		// Reward r1 can be taken after one invite; r3 answers Uncompleted since its condition is
		// not met.
		Calrinex.asyncInviteCodeV2TakeReward("r1", simple(box = new Box()));
		await(box);
		Calrinex.asyncInviteCodeV2TakeReward("r3", simple(box = new Box()));
		assertEquals(CalrinexError.Uncompleted, awaitError(box));
		Calrinex.asyncInviteCodeV2GetData(new OnFetchInviteCodeV2GetDataCallback() {
			// The invited count comes as a string; reward r1 is marked taken and the next reward
			// is not.
			public void onSuccess(String myCode, String invitedCount, List<InviteCodeV2> rewards) {
				assertEquals(codeV2, myCode);
				assertEquals("1", invitedCount);
				assertEquals("r1", rewards.get(0).getReward_id());
				assertTrue(rewards.get(0).getIs_got_reward());
				assertFalse(rewards.get(1).getIs_got_reward());
				// ok is called only after the asserts pass, so the await below shows they all ran.
				ok(data, "");
			}

			public void onError(CalrinexError error, String message) {
				fail(data, error);
			}
		});
		await(data);
	}

	@Test
	public void relatedItemsOpenTheirTargetsAndShowTheirBanners() {
		installs.play("a");
		List<RelatedItem> items = relatedItems();
		// The server answers four items in this order: a site, a what's-new entry, an app and a
		// game mode.
		assertEquals(4, items.size());
		assertTrue(items.get(0) instanceof RelatedSite);
		assertTrue(items.get(1) instanceof WhatsNew);
		RelatedApp app = (RelatedApp) items.get(2);
		MainGameMode mode = (MainGameMode) items.get(3);

		// With the app not installed, click opens its store page through a market URI.
		app.click(activity);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.race2", store.getDataString());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.race2";
		// Once the package is installed, the same click starts the app's Main activity instead.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		app.click(activity);
		assertEquals("com.example.race2.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Box clicked = new Box();
		mode.setOnClickCallback(new OnClickRelatedItemCallback() {
			public void onClick(RelatedItem item) {
				ok(clicked, item);
			}
		});
		mode.click(activity);
		// The mode's click gives the mode object itself to the registered callback.
		assertSame(mode, clicked.value);

		// The app's own banner address carries the access token the server asks for.
		Box banner = new Box();
		Calrinex.asyncFetchBanner(app.getBannerUrlPortrait(), image(banner));
		assertEquals(2, ((Bitmap) await(banner)).getWidth());
		// Kept until nextUpdateAt: the same answer without asking the server (which would want a token).
		new LocalDB(activity).setAccessToken(null);
		installs.restart();
		assertEquals(4, relatedItems().size());
	}

	@Test
	public void userDataComesBack() {
		installs.play("a");
		Box box = new Box(), data = new Box();
		// Stores the string under the key "save1"; the receive call below returns it unchanged.
		Calrinex.asyncSendUserData("save1", "{\"lv\":3}", simple(box));
		await(box);
		Calrinex.asyncRecieveUserData("save1", new OnFetchUserDataCallback() {
			public void onSuccess(String serialized) {
				ok(data, serialized);
			}

			public void onError(CalrinexError error, String message) {
				fail(data, error);
			}
		});
		assertEquals("{\"lv\":3}", await(data));
	}

	@Test
	public void iconsAreUploadedAndFetchedTogetherAndBannersByApp() {
		String a = installs.play("a");
		// A 3 by 3 red icon; its width is checked again after fetching.
		Bitmap icon = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		Box box = new Box();
		Calrinex.asyncUpdateIcon(icon, simple(box));
		await(box);
		// Sends a score for stage "ic"; b then fetches that stage's ranking before asking for the
		// icons.
		Calrinex.asyncSendScoreWithStage(100, "ic", "{}", score(box = new Box()));
		await(box);

		String b = installs.play("b");
		Calrinex.asyncFetchRankingCurrentWithStage("ic", ranking(box = new Box()));
		await(box);
		// Asks for a's and b's icons in one call; b never uploaded one, so its id is absent from
		// the map.
		Calrinex.asyncFetchAllIcons(List.of(a, b), icons(box = new Box()));
		Map<String, Bitmap> icons = await(box);
		assertEquals(3, icons.get(a).getWidth());
		assertFalse(icons.containsKey(b));
		// The fetched icon is also written to the icon cache file for a's id.
		assertTrue(new File(Calrinex.getIconCacheFilePath(a)).exists());

		// The app banner for app "7" in portrait comes back with a height of 4.
		Calrinex.asyncFetchAppBanner("7", "portrait", image(box = new Box()));
		assertEquals(4, ((Bitmap) await(box)).getHeight());
	}

	@Test
	public void allIconsReportsAnAnswerThatIsNoIconList() {
		// Not logged in, the server answers its JSON "auth failed", which does not read as a count of icons.
		Box box = new Box();
		Calrinex.asyncFetchAllIcons(List.of("1001"), icons(box));
		// The answer that cannot be read as an icon list is reported as ServerTooBusy.
		assertEquals(CalrinexError.ServerTooBusy, awaitError(box));
	}

	@Test
	public void otherRankingViewsAndTheCachedRanking() {
		// Closes the current period before any score is sent.
		server.closePeriod();
		String a = installs.play("a");
		Box box = new Box();
		Calrinex.asyncSendScore(300, "{}", score(box));
		await(box);
		String b = installs.play("b");
		Calrinex.asyncSendScore(500, "{}", score(box = new Box()));
		await(box);
		Calrinex.asyncSendScoreWithStage(200, "st5", "{}", score(box = new Box()));
		await(box);

		Calrinex.asyncFetchRankingCurrent(ranking(box = new Box()));
		List<RankingItem> current = await(box);
		// The current ranking orders by score: b with 500 before a with 300.
		assertEquals(List.of(b, a), List.of(current.get(0).getFriend().getCalrinexId(), current.get(1).getFriend().getCalrinexId()));
		// The fetch keeps the very list it returned as the cached ranking.
		assertSame(current, Calrinex.getRankingCached());
		assertSame(CalrinexTest.fetchFriends(), Calrinex.getFriendsCached());
		Calrinex.asyncFetchRankingStage("st5", ranking(box = new Box()));
		// The stage ranking has only b's stage score of 200 at the top.
		assertEquals(200, ((List<RankingItem>) await(box)).get(0).getScore());
		// Comments on the last score for stage st5; the one-argument form below comments on the
		// last score without a stage.
		Calrinex.asyncAddCommentToLastScore("st5", "gg", simple(box = new Box()));
		await(box);
		Calrinex.asyncFetchRankingLastScoresWithStage("st5", ranking(box = new Box()));
		assertEquals(1, ((List<?>) await(box)).size());
		Calrinex.asyncAddCommentToLastScore("nice", simple(box = new Box()));
		await(box);
		Calrinex.asyncFetchRankingLastScores(ranking(box = new Box()));
		// The last scores outside stages show b's 500 first.
		assertEquals(500, ((List<RankingItem>) await(box)).get(0).getScore());

		server.closePeriod();
		// After closing the period, the previous ranking holds the two players who scored.
		Calrinex.asyncFetchRankingPrevious(ranking(box = new Box()));
		assertEquals(2, ((List<?>) await(box)).size());
	}

	@Test
	public void phoneNumberAndPasswordChangeCodeAccounts() {
		String old = installs.play("old");
		Box box = new Box();
		// Fetches a password change code for the old account.
		Calrinex.asyncFetchPasswordChangeCode(text(box));
		String code = await(box);
		installs.play("new");
		// From the new install, the old id and its code log in to the old account.
		Calrinex.asyncLoginWithPasswordChaangeCode(old, code, login(box = new Box()));
		assertEquals(old, await(box));
		// The overload without a code also logs in to the old account.
		Calrinex.asyncLoginWithPasswordChaangeCode(old, login(box = new Box()));
		assertEquals(old, await(box));

		// Registers the number verified on install "new" and returns the phone account's id.
		Calrinex.asyncRegisterWithPhoneNumberSafe(verifyPhone("new"), login(box = new Box()));
		String phone = await(box);
		// Another device: the number is taken, but its secret logs in to it.
		String secret = verifyPhone("third");
		Calrinex.asyncRegisterWithPhoneNumberSafe(secret, login(box = new Box()));
		assertEquals(CalrinexError.AlreadyRegistered, awaitError(box));
		Calrinex.asyncLoginWithPhoneNumber(secret, login(box = new Box()));
		assertEquals(phone, await(box));
		Calrinex.asyncLoginWithPhoneNumber(login(box = new Box()));
		assertEquals(phone, await(box));

		// Another number bound to a device's account, then unbound.
		String own = installs.play("fourth");
		// Verifies a second number from install "fourth", then binds it to that install's account.
		Calrinex.asyncVerifyPhoneNumber("080-5555-0000", simple(box = new Box()));
		await(box);
		Calrinex.asyncBindPhoneNumber(login(box = new Box()));
		assertEquals(own, await(box));
		assertTrue(Calrinex.hasBindedPhoneNumber());
		Calrinex.asyncUnbindPhoneNumber(simple(box = new Box()));
		await(box);
		assertFalse(Calrinex.hasBindedPhoneNumber());
		// After unbinding, the server's player record for own lists one entry in ucis.
		assertEquals(1, server.player(own).ucis.size());
	}

	/** Sends the number for verification on an install and returns the secret the server sent to it. */
	private String verifyPhone(String install) {
		installs.play(install);
		Box box = new Box();
		Calrinex.asyncVerifyPhoneNumber("090-1234-5678", simple(box));
		await(box);
		// The server keeps secrets keyed by the international form of the number: 090-1234-5678
		// becomes +819012345678.
		return server.smsSecrets.get("+819012345678");
	}

	@Test
	public void mockModeAnswersEveryCallWithoutTheNetwork() {
		// Ends the SDK started by setUp so it can be initialized again with other flags.
		Calrinex.onDestroy();
		// After this initialize no id is logged in yet, and every call below fills its Box before
		// returning, so none of them awaits.
		Calrinex.initialize(activity, "YOUR_CALRINEX_KEY", "YOUR_CALRINEX_TOKEN", true, false);
		assertNull(Calrinex.getCalrinexId());
		Box box = new Box();
		Calrinex.asyncAutoLogin(login(box));
		assertEquals("user1", box.value);
		Calrinex.asyncUpdateDisplayName("Mo", simple(box = new Box()));
		assertTrue(box.done);
		Calrinex.asyncUpdateIcon(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), simple(box = new Box()));
		assertTrue(box.done);
		Calrinex.asyncFetchRankingCurrent(ranking(box = new Box()));
		List<RankingItem> ranking = (List<RankingItem>) box.value;
		// The display name set just before comes back in the first ranking entry.
		assertEquals("Mo", ranking.get(0).getFriend().getDisplayName());
	}

	/**
	 * Fetches the related items and returns them or fails the test through await.
	 */
	private List<RelatedItem> relatedItems() {
		Box box = new Box();
		Calrinex.asyncFetchRelatedItems(new OnFetchRelatedItemsCallback() {
			public void onSuccess(List<RelatedItem> items) {
				ok(box, items);
			}

			public void onError(CalrinexError error, String message) {
				fail(box, error);
			}
		});
		return await(box);
	}

	static OnFetchAllIconsCallback icons(Box b) {
		return new OnFetchAllIconsCallback() {
			public void onSuccess(Map<String, Bitmap> icons) {
				ok(b, icons);
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}

	/**
	 * The key the callback gets is ignored; only the bitmap goes into the Box.
	 */
	static OnFetchImageCallback image(Box b) {
		return new OnFetchImageCallback() {
			public void onSuccess(String key, Bitmap bitmap) {
				ok(b, bitmap);
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}

	/** For the callbacks that give one code. */
	static OnFetchPasswordChangeCodeCallback text(Box b) {
		return new OnFetchPasswordChangeCodeCallback() {
			public void onSuccess(String code) {
				ok(b, code);
			}

			public void onError(CalrinexError error, String message) {
				fail(b, error);
			}
		};
	}
}
