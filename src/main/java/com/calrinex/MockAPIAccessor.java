/*
 * Stands in for the server API during game development: each async call that passes its auth check
 * answers at once through its callback, on the caller's thread, with fixed or random data and no
 * network. Register or login sets the auth flag. The friend, ranking and score calls check that
 * flag and throw IllegalStateException if neither has run. Display name and icon are held in
 * fields, so a later fetch returns what was last set. A ranking fetch builds random scores for the
 * cached friends plus a self row, ranks them and keeps the list for getRankingCached.
 */
package com.calrinex;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

// ゲームコード開発用のAPIAccessor
// =======================================================================================
/* package */final class MockAPIAccessor implements APIAccessor {

	/**
	 * False until asyncRegister or asyncLogin. addUciForLogin and the phone-number registration
	 * report success without setting it, so checked calls still throw after them.
	 */
	private boolean auth = false;
	/**
	 * Starts empty. asyncFetchFriends and getFriendsCached hand out this same list object, and the
	 * ranking builds one row per entry.
	 */
	private List<Friend> cachedFriends = new ArrayList<Friend>();
	/**
	 * Replaced by each asyncFetchRanking(type) call; empty until the first one.
	 */
	private List<RankingItem> cachedRanking = new ArrayList<RankingItem>();
	private String nickname = null;
	private Bitmap icon = null;
	
	/**
	 * Starts as null; the invite-code methods report it as it is.
	 */
	private String code = null;

	@Override
	public void initialize(Context context, String gameKey, String gameToken) {
	}

	@Override
	public void asyncRegister(Uci uci, String password, boolean force,
			OnLoginCallback callback) {

		// auth is set before the callback, so code inside onSuccess can already make checked
		// calls. Unlike asyncLogin, registration also records the registered state in the local
		// DB.
		auth = true;

		// 登録済フラグを書き込み
		Calrinex.getLocalDB().setRegistered();

		callback.onSuccess("user1");
	}

	@Override
	public void asyncRegisterDevice(SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncLogin(Uci uci, String password, String changePasswordCode,OnLoginCallback callback) {

		auth = true;
		// Every login reports the same fixed id that getCalrinexId returns.
		callback.onSuccess("user1");
	}

	@Override
	public void asyncUpdateGraph(Set<Uci> newFriends,
			OnUpdateGrapheCallback callback) {
		callback.onSuccess(new ArrayList<Friend>());
	}

	/**
	 * Guard for the calls that need a prior register or login. It throws instead of reporting
	 * through onError, so callers get an exception rather than a callback.
	 */
	private void checkAuth() {
		if (!auth) {
			throw new IllegalStateException("no auth");
		}
	}

	@Override
	public void asyncFetchFriends(OnFetchFriendsCallback callback) {

		checkAuth();

		callback.onSuccess(cachedFriends);
	}

	@Override
	public void asyncFetchRanking(final String type, OnFetchRankingCallback callback) {

		checkAuth();

		// A fresh Random on each call, so every fetch yields new scores and possibly a new order.
		Random r = new Random();

		List<RankingItem> ranks = new ArrayList<RankingItem>();
		for (Friend f : cachedFriends) {
			ranks.add(mockRankingItem(r, f, false));
		}

		// The self row is a Friend built here, named by the stored nickname, or by a default label
		// until asyncUpdateDisplayName sets one.
		Friend self = new Friend();
		if (this.nickname == null) {
			self.setDisplayName("あなた");
		} else {
			self.setDisplayName(this.nickname);
		}
		ranks.add(mockRankingItem(r, self, true));

		Collections.sort(ranks, new Comparator<RankingItem>() {

			@Override
			public int compare(RankingItem l, RankingItem r) {
				// Higher score sorts first. Equal scores compare as 0, so the stable sort keeps
				// list order and a tied friend stays ahead of the self row.
				return (l.getScore() == r.getScore()) ? 0 : (l.getScore() > r
						.getScore()) ? -1 : 1;
			}
		});

		// Competition ranking: a row whose score differs from the previous one takes its 1-based
		// position, and a tie keeps the rank before it. Scores 800, 800, 500 give ranks 1, 1, 3.
		int rank = 1;
		int count = 0;
		int lastScore = 0;
		for (RankingItem item : ranks) {
			count++;
			if (lastScore != item.getScore()) {
				rank = count;
			}
			item.setRank(rank);
			lastScore = item.getScore();
		}

		// Kept so that getRankingCached returns this same list after the callback.
		cachedRanking = ranks;

		callback.onSuccess(ranks, new Date());
	}

	@Override
	public void asyncFetchRanking(OnFetchRankingCallback callback) {

		// Delegates with the "current" type, so it also needs auth and refreshes cachedRanking.
		asyncFetchRanking("current", callback);
	}

	// ランダムなスコアのランキング項目を作る（100未満の場合はスコアを設定しない）
	private RankingItem mockRankingItem(Random r, Friend f, boolean isSelf) {

		RankingItem item = new RankingItem();
		// s runs 0..999, so each row has a one-in-ten chance of keeping the score RankingItem
		// starts with.
		int s = r.nextInt(1000);
		if (s >= 100) {
			item.setScore(s);
		}
		item.setUser(f);
		item.setSelf(isSelf);
		return item;
	}

	@Override
	public void asyncSendScore(int score, String json, OnSendScoreCallback callback) {

		// Needs auth; reports an empty ranking with the current time.
		checkAuth();

		callback.onSuccess(new ArrayList<RankingItem>(), new Date());
	}

	@Override
	public String getCalrinexId() {
		// null before any register or login.
		return auth ? "user1" : null;
	}
	
	@Override
	public boolean isLoggedinMember() {
		return auth;
	}

	@Override
	public List<Friend> getFriendsCached() {
		// Returns the live field, so changes a caller makes to the list show up in later fetches.
		checkAuth();
		return this.cachedFriends;
	}

	@Override
	public List<RankingItem> getRankingCached() {
		checkAuth();
		return this.cachedRanking;
	}

	@Override
	public void asyncUpdateDisplayName(String displayName,
			SimpleCalrinexCallback callback) {

		// Stored; it names the self row in asyncFetchRanking and is returned by
		// asyncFetchDisplayName.
		this.nickname = displayName;
		callback.onSuccess();
	}

	@Override
	public void asyncUpdateIcon(Bitmap icon, SimpleCalrinexCallback callback) {

		this.icon = icon;
		callback.onSuccess();
	}

	@Override
	public void asyncFetchIcon(String calrinexId, OnFetchImageCallback callback) {

		// The last icon given to asyncUpdateIcon comes back for any id; it is null before one is
		// set.
		callback.onSuccess(calrinexId, this.icon);
	}

	@Override
	public void asyncFetchAllIcons(List<String> calrinexIds,
			OnFetchAllIconsCallback callback) {

		Map<String, Bitmap> map = new HashMap<String, Bitmap>();
		// Only the first requested id gets an entry, holding the stored icon; an empty id list
		// gives an empty map.
		if (calrinexIds.size() > 0) {
			map.put(calrinexIds.get(0), this.icon);
		}
		callback.onSuccess(map);
	}

	@Override
	public void asyncFetchDisplayName(String calrinexId,
			OnFetchDisplayNameCallback callback) {

		// Any id gets the stored nickname, null before asyncUpdateDisplayName.
		callback.onSuccess(calrinexId, this.nickname);
	}

	@Override
	public void asyncSendPresent(String toUserId, String category,
			String content, String tmpl, SimpleCalrinexCallback callback) {

		callback.onSuccess();
	}

	@Override
	public void asyncFetchPresents(OnFetchPresentsCallback callback) {

		callback.onSuccess(new ArrayList<Present>());
	}

	@Override
	public void asyncReceivePresent(String presentId, SimpleCalrinexCallback callback) {

		callback.onSuccess();
	}

	@Override
	public void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncRestorePresents(SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public String getInviteCode() {
		
		return this.code;
	}

	@Override
	public void asyncRegisterInviteCode(String code, SimpleCalrinexCallback callback) {
		
		callback.onSuccess();
	}

	@Override
	public void asyncInviteCodeV2GetCode( final OnFetchInviteCodeV2GetCodeCallback callback) {
		
		callback.onSuccess(this.code);
	}

	@Override
	public void asyncInviteCodeV2Input(String code,SimpleCalrinexCallback callback) {
		
		callback.onSuccess();
	}

	@Override
	public void asyncInviteCodeV2TakeReward(String rewardId,SimpleCalrinexCallback callback) {
		
		callback.onSuccess();
	}

	@Override
	public void asyncInviteCodeV2GetData(OnFetchInviteCodeV2GetDataCallback callback) {
		
		// Reports the stored code as the user's own code, "1" as the invited code, and null in
		// place of an item list.
		callback.onSuccess(this.code, "1", null);
	}

	@Override
	public void asyncSendScoreWithStage(int score, String stage, String serialized,
			OnSendScoreCallback callback) {
		// Reuses asyncSendScore, so the same auth check applies.
		asyncSendScore(score, serialized, callback);
	}

	@Override
	public void asyncFetchAppBanner(String appId, String aspect, OnFetchImageCallback callback) {
		
		callback.onSuccess(appId, null);
	}

	@Override
	public void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback) {
		// Unlike the period variant, this and asyncFetchRankingLastScores report a null
		// last-update date.
		callback.onSuccess(new ArrayList<RankingItem>(), null);
	}
	
	@Override
	public void asyncFetchRankingLastScores(String stage, OnFetchRankingCallback callback) {
		callback.onSuccess(new ArrayList<RankingItem>(), null);
	}

	@Override
	public void asyncAddCommentToLastScore(String stage, String comment,
			SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncFetchBanner(String url, OnFetchImageCallback callback) {
		// The key is fixed to "1" and the bitmap is null, whatever url is given.
		callback.onSuccess("1", null);
	}

	@Override
	public void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback) {
		callback.onSuccess(new ArrayList<RelatedItem>());
	}

	@Override
	public void addUciForLogin(Uci uci, String password,
			OnLoginCallback callback) {
		// Reports id "1" but leaves auth unchanged.
		callback.onSuccess("1");
	}

	@Override
	public void asyncRegisterPhoneNumberWithSecret(String code,
			String phonenumber, String defaultPassword, boolean force,
			OnLoginCallback callback) {
		callback.onSuccess("1");
	}

	@Override
	public void asyncVerifyPhoneNumber(String phoneNumber, SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncFetchRankingPeriodAndStage(String period,
			String stage, OnFetchRankingCallback callback) {
		callback.onSuccess(new ArrayList<RankingItem>(), new Date());
	}

	@Override
	public void asyncFetchChangePasswordCode(Uci uci, OnFetchPasswordChangeCodeCallback callback) {
		callback.onSuccess("test");
	}

	@Override
	public void asyncUnbindUci(Uci uci, SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public String getIconCacheFilePath(String id) {
		return null;
	}

	@Override
	public void asyncSendUserData(String id, String serialized,
			SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}

	@Override
	public void asyncRecieveUserData(String id,
			OnFetchUserDataCallback callback) {
		// The same fixed string for every id, whatever asyncSendUserData was given.
		callback.onSuccess("serialized data");
	}

	@Override
	public void asyncUpdateUserAccessPage(String page,
			SimpleCalrinexCallback callback) {
		callback.onSuccess();
	}
}
