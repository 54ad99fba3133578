/*
 * Launches the game activity through Robolectric against the servers started in setUp and checks
 * three paths. A first launch must report exactly one conversion to the measure server and pass
 * its intent to CARController and Calrinex. A level deep link writes its level into
 * fromnamekoneo.txt. Activity results, later intents and destruction reach Calrinex. setUp waits
 * for conversion jobs left running by earlier tests before it clears the recorded requests and
 * launches, so each test counts only its own.
 */
package com.obvirio.chariso3rdrace;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaEnvironment;
import com.calrinex.Calrinex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.CAReward_Ack.CARController;
import servers.BelvevoServer;
import servers.CalrinexServer;
import servers.TwitterServer;
import jp.co.belvevo.android.zucksmeasure.sdk.AsyncOpenBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Chariso3rdraceCoronaActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BelvevoServer measure;

	@Before
	public void setUp() throws Exception {
		// Started with the activity's program id, which the notice address checked in the first
		// test carries as its pc parameter.
		measure = BelvevoServer.start(Chariso3rdraceCoronaActivity.BELVEVO_PROGRAM_ID, Chariso3rdraceCoronaActivity.BELVEVO_SECURITY_KEY, "belvevo-chariso3rdrace");
		// Conversions that earlier launches reported may still be on their way: let them land.
		awaitConversionJob();
		// Cleared only after the wait, because a late conversion from a previous test would
		// otherwise add a request and break the count of one.
		measure.requests.clear();
		System.setProperty("calrinex.baseHost", CalrinexServer.start().url());
		TwitterServer.start().setProperties();
		CARController.launches.clear();
	}

	private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		// Resolves the intent to whichever activity class the manifest declares for it, so links
		// and the launcher intent reach their real handler; setup() then brings it to a resumed,
		// visible state.
		String activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup();
	}

	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private static Intent link(String uri, String level) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("level", level);
	}

	private String saved() throws Exception {
		File f = new File(CoronaEnvironment.getDocumentsDirectory(app), "fromnamekoneo.txt");
		// Gives null while no link has written the file yet.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	/** Waits until no thread runs the belvevo SDK's conversion job. */
	private static void awaitConversionJob() throws InterruptedException {
		// Polls every 20 ms with no time bound and returns only once no live thread has an
		// AsyncOpenBrowser frame on its stack.
		while (Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(AsyncOpenBrowser.class.getName())))) {
			Thread.sleep(20);
		}
	}

	@Test
	public void launchReportsConversionOnceAndTellsCARewardAndCalrinex() throws Exception {
		launch(launcher().putExtra("notification", true).putExtra("category", "present")).get();
		Intent notice = null;
		// The notice may be started after launch returns, so this polls up to 200 times 25 ms,
		// about 5 s, for the next started activity.
		for (int i = 0; i < 200 && (notice = shadowOf(app).getNextStartedActivity()) == null; i++) Thread.sleep(25);
		assertNotNull(notice);
		assertEquals(Intent.ACTION_VIEW, notice.getAction());
		assertTrue(notice.getDataString().startsWith(measure.url() + "n?pc=" + Chariso3rdraceCoronaActivity.BELVEVO_PROGRAM_ID + "&hs="));
		awaitConversionJob();
		assertEquals(1, measure.requests.size());
		assertEquals(Intent.ACTION_MAIN, CARController.launches.get(0).getAction());
		assertEquals("present", Calrinex.getNotificationParameters().get("category"));

		// The browser opens the notice address; the measure site sends it on to the app.
		HttpURLConnection browser = (HttpURLConnection) new URL(notice.getDataString()).openConnection();
		// Redirects are not followed, so the Location header, the app address the measure site
		// answers with, can be launched as an intent.
		browser.setInstanceFollowRedirects(false);
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
		// A later launcher start must not report again: the request count stays 1 while
		// CARController sees both launches.
		launch(launcher());
		awaitConversionJob();
		assertEquals(1, measure.requests.size());
		assertEquals(2, CARController.launches.size());
	}

	@Test
	public void levelLinkIsSavedAtLaunchAndWhileRunning() throws Exception {
		// The level extra of a link to the fromnamekoneo host is written to the file under either
		// scheme, both at launch and through a later newIntent.
		ActivityController<? extends Activity> game = launch(link("charoso3rdrace://fromnamekoneo/stage", "12"));
		assertEquals("12", saved());
		game.pause().newIntent(link("apptopasschariso3rd://fromnamekoneo/stage", "34")).resume();
		assertEquals("34", saved());
		// A link with no level and a link to another host both leave the file at 34.
		game.pause().newIntent(link("charoso3rdrace://fromnamekoneo/stage", null)).resume();
		game.pause().newIntent(link("charoso3rdrace://elsewhere/stage", "56")).resume();
		assertEquals("34", saved());
	}

	@Test
	public void forwardsResultsLaterIntentsAndTheEndToCalrinex() throws Exception {
		ActivityController<? extends Activity> game = launch(launcher());
		Intent signIn = new Intent(Intent.ACTION_PICK);
		// The RC_SIGN_IN result fed back through the shadow must reach Calrinex, seen as its log
		// line under Calrinex.TAG.
		game.get().startActivityForResult(signIn, Chariso3rdraceCoronaActivity.RC_SIGN_IN);
		shadowOf(game.get()).receiveResult(signIn, Activity.RESULT_OK, new Intent());
		assertTrue(ShadowLog.getLogsForTag(Calrinex.TAG).stream().anyMatch(l -> "Calrinex.onActivityResult".equals(l.msg)));
		game.newIntent(new Intent().putExtra("notification", true).putExtra("category", "ranking"));
		assertEquals("ranking", Calrinex.getNotificationParameters().get("category"));
		// Initialising here means the final check shows that destroying the activity turns
		// hasInitialized back to false.
		Calrinex.initialize(game.get(), "YOUR_CALRINEX_KEY", "YOUR_CALRINEX_TOKEN", false, false);
		assertTrue(Calrinex.hasInitialized());
		game.pause().stop().destroy();
		assertFalse(Calrinex.hasInitialized());
	}
}
