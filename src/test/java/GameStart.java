import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.directtap.DirectTapServer;
import com.obvirio.chariso3rdrace.Chariso3rdraceCoronaActivity;
import com.socdm.d.adgeneration.server.ADGAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import servers.BelvevoServer;
import servers.CalrinexServer;
import servers.TwitterServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's start under Robolectric, the Android host (README "Start the game"):
 * mvn -B test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=charoso3rdrace://fromnamekoneo/x -Dlevel=12]
 * It starts the stand-in servers, grants the manifest's permissions as an installer would, launches the launcher
 * activity the manifest names (or the activity a given link resolves to), does what the game's Lua scripts would and
 * prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		// Sends Android log output to the console, alongside the printed lines.
		ShadowLog.stream = System.out;
		// Servers come first, so their properties are set before anything is launched.
		servers();
		install();
		CoronaActivity game = launch();
		lua(game.getRuntime().getLuaState());
		// A last wait so that late callbacks still arrive and print.
		run(5000);
	}

	/** The stand-in servers, each set as the address of the code that talks to it. */
	void servers() throws Exception {
		System.setProperty("calrinex.baseHost", CalrinexServer.start().url());
		print("Calrinex game server: " + System.getProperty("calrinex.baseHost"));
		TwitterServer.start().setProperties();
		print("Twitter: " + System.getProperty("twitter4j.restBaseURL"));
		System.setProperty("adgeneration.baseURL", ADGAdServer.start().url());
		print("ADG ad server: " + System.getProperty("adgeneration.baseURL"));
		// Made with new rather than start(); its address is read at once.
		System.setProperty("directtap.server", new DirectTapServer().address());
		print("DirectTap ad server: " + System.getProperty("directtap.server"));
		print("belvevo measure server: " + BelvevoServer.start(Chariso3rdraceCoronaActivity.BELVEVO_PROGRAM_ID,
				Chariso3rdraceCoronaActivity.BELVEVO_SECURITY_KEY, "belvevo-chariso3rdrace").url());
	}

	void install() throws Exception {
		// Every permission the manifest requests, granted before launch as an installer would.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		print("granted " + Arrays.toString(permissions));
	}

	CoronaActivity launch() throws Exception {
		String link = System.getProperty("link");
		// With no -Dlink, the manifest's launcher intent. With one, a VIEW intent whose level
		// extra is null when -Dlevel is not given.
		Intent intent = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("level", System.getProperty("level"));
		// Fails with an exception when no activity resolves the intent.
		String activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		print("launch " + activity + " with " + intent.toUri(0));
		// The cast requires the resolved activity to be a CoronaActivity. setup() takes it through
		// create, start and resume.
		return (CoronaActivity) Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * What the game's Lua scripts do: call(L, module, function, args) requires the plug-in and calls the function,
	 * callback(name) is a Lua function that prints its arguments, run(ms) lets callbacks arrive.
	 */
	void lua(LuaState L) throws Exception {
		game(L, "com.obvirio.chariso3rdrace.libraryextension");
		// the ad provider: a banner on the title, a reward video polled until it reports (2 = none yet, 1 = done, 0 = failed)
		String ads = "RalbeVia.ads.chariso3AdsProvider";
		// Opened after game(), so the plug-in's start-up has already run.
		call(L, ads, "open", "ADG", "title_banner_adgene");
		call(L, ads, "add", "RwVideo", "title");
		// Time for the title ads to load before the video is opened.
		run(500);
		call(L, ads, "open", "RwVideo", "result");
		call(L, ads, "getIsViewingVideo");
		run(500);
		// Polled again after waiting; 2 still means no result yet.
		call(L, ads, "getIsViewingVideo");
		call(L, ads, "open", "DirectTapList", "directtaplist");
	}

	/** The game's own plug-in: start-up and login, the name, a stage score and its ranking, Play games, analytics. */
	void game(LuaState L, String m) throws Exception {
		// init runs twice. The second call comes 1.5 s later, after the first has had time to
		// reply.
		call(L, m, "init", callback("init callback"), 0);
		run(1500);
		call(L, m, "init", callback("init callback"), 0);
		call(L, m, "asyncUpdateDisplayName", callback("asyncUpdateDisplayName callback"), "はしるひと");
		// Score 1200 on stage "1", with "{}" as the last argument.
		call(L, m, "asyncSendScoreWithStage", callback("asyncSendScoreWithStage callback"), 1200, "1", "{}");
		run(1500);
		// Read only after the waits, once the name and score callbacks have had time to arrive.
		call(L, m, "getIsUpdateDisplayName");
		call(L, m, "getDisplayName");
		call(L, m, "asyncFetchRankingCurrentWithStage", callback("asyncFetchRankingCurrentWithStage callback"), "1");
		run(1000);
		call(L, m, "getIsFetchRankings");
		call(L, m, "getRankingCurrentWithStageList", callback("getRankingCurrentWithStageList callback"), "1", 0);
		call(L, m, "getCurrentLimitDate");
		call(L, m, "calrinexStartPlay");
		call(L, m, "calrinexSetScore", callback("calrinexSetScore callback"), 350);
		call(L, m, "calrinexGetScore");
		// Play games calls: sign-in state is read after a short wait.
		call(L, m, "gpgsInit");
		run(200);
		call(L, m, "gpgsIsSignedIn");
		call(L, m, "gpgsRequestSendHiscore", "hiscore", 1200);
		call(L, m, "gpgsShowLeaderboards");
		call(L, m, "screeneasytracker", callback("screeneasytracker callback"), "title");
		call(L, m, "getActiveNetworkInfo");
	}

	/** Lua: module.function(args), printing the call and its result; a JavaFunction argument stands for a Lua function. */
	String call(LuaState L, String module, String function, Object... args) {
		L.getGlobal("require");
		L.pushString(module);
		// require(module) leaves the module table on the stack.
		L.call(1, 1);
		// Pushes module.function above the module table.
		L.getField(-1, function);
		StringBuilder shown = new StringBuilder();
		for (Object a : args) {
			// Numbers go to Lua as doubles. Any other argument must be a String, or the cast
			// throws.
			if (a instanceof JavaFunction) L.pushJavaFunction((JavaFunction) a);
			else if (a instanceof Number) L.pushNumber(((Number) a).doubleValue());
			else L.pushString((String) a);
			shown.append(shown.length() > 0 ? ", " : "").append(a instanceof JavaFunction ? "function" : a);
		}
		// One result is kept, so the stack now holds the module table and the result.
		L.call(args.length, 1);
		String result = L.toString(-1);
		// Pops the result and the module table, leaving the stack as it was before the call.
		L.pop(2);
		print(module + "." + function + "(" + shown + ") -> " + result);
		return result;
	}

	/** A Lua function that prints the arguments it is called with. */
	JavaFunction callback(final String name) {
		return new JavaFunction() {
			public int invoke(LuaState L) {
				StringBuilder args = new StringBuilder();
				// Lua arguments are numbered from 1 to getTop().
				for (int i = 1; i <= L.getTop(); i++) args.append(i > 1 ? ", " : "").append(L.toString(i));
				print(name + "(" + args + ")");
				// Returns no values to Lua.
				return 0;
			}
		};
	}

	/**
	 * Runs the main looper for the given time, printing the activities the game starts (the browser, other apps) and
	 * starting, as the system does, the services it asks for (push registration).
	 */
	void run(long ms) throws Exception {
		// Each step sleeps 20 ms of real time while advancing the looper by 20 ms, so worker
		// threads get real time to finish.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			// Drains every activity started since the last step.
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) print("started " + started.toUri(0));
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
				print("start service " + service.getComponent().getClassName());
				// Robolectric does not start requested services by itself, so each one is built
				// and given one start command with startId 1.
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
			}
		}
	}

	static void print(String line) {
		// The prefix tells these lines apart from the forwarded log.
		System.out.println("[GameStart] " + line);
	}
}
