package com.obvirio.chariso3rdrace;

import android.app.Activity;

import com.google.android.gms.games.Games;

/**
 * Google Play Game Service calls made by LuaLoader's gpgs* functions. The sign-in state lives in
 * one GameHelper, made by init. Scores and achievements are sent only while signed in, and are
 * dropped otherwise.
 */
public class GameServicePlugin {
	private static GameHelper mHelper;

	public static void init(Activity activity, String param) {
		// Only the first init creates a helper. Later calls, even with another activity, keep the
		// first helper.
		if (mHelper == null) {
			mHelper = new GameHelper(activity);
		}
	}

	public static void onStart(Activity activity, String param) {
		// Needs init to have run first, because mHelper is used here without a null check.
		mHelper.onStart();
	}

	public static boolean gpgsIsSignedIn(Activity activity) {
		// Returns false both before init and while the client is not connected.
		return mHelper != null && mHelper.isSignedIn();
	}

	public static void requestSendHiscore(String leaderboardId, int score) {
		// gpgsIsSignedIn does not use its activity argument, so null is passed.
		if (gpgsIsSignedIn(null)) {
			// A score sent while signed out is not queued, so it is lost.
			Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderboardId, score);
		}
	}

	public static void requestUnlockAchievement(String achievementId) {
		if (gpgsIsSignedIn(null)) {
			Games.Achievements.unlock(mHelper.getApiClient(), achievementId);
		}
	}

	// The screens open only when signed in; otherwise signing in starts, if init has run.
	public static void onShowLeaderboards(Activity activity, String param) {
		if (gpgsIsSignedIn(activity)) {
			activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), Chariso3rdraceCoronaActivity.RC_UNUSED);
		} else if (mHelper != null) {
			mHelper.onStart();
		}
	}

	public static void onShowAchievements(Activity activity, String param) {
		if (gpgsIsSignedIn(activity)) {
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), Chariso3rdraceCoronaActivity.RC_UNUSED);
		} else if (mHelper != null) {
			mHelper.onStart();
		}
	}
}
