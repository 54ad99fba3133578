/*
 * Declares the asynchronous client surface: most methods start a server operation and report
 * through a callback instead of returning a value, while a few getters return cached lists, the
 * current id or an invite code. The async methods line up with the static calls in API but leave
 * out the access token; the game key and game token appear only in initialize, together with a
 * Context. The interface itself sets no threading rules or required call order.
 */
package com.calrinex;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Set;

public interface APIAccessor {
	public boolean isLoggedinMember();
	public void initialize(Context c, String gameKey, String gameToken);
	void asyncAddCommentToLastScore(String stage, String comment, SimpleCalrinexCallback callback);
	void asyncSendScoreWithStage(int score, String stage, String jsonStr, OnSendScoreCallback callback);
	void asyncSendScore(int score, String jsonStr, OnSendScoreCallback callback);
	void asyncFetchRankingLastScores(String stage, OnFetchRankingCallback callback);
	void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback);
	void asyncFetchRankingPeriodAndStage(String period, String stage, OnFetchRankingCallback callback);
	void asyncFetchRanking(String type, OnFetchRankingCallback callback);
	void asyncFetchRanking(OnFetchRankingCallback callback);
	void asyncFetchFriends(OnFetchFriendsCallback callback);
	void asyncUpdateGraph(Set<Uci> ucis, OnUpdateGrapheCallback callback);
	/**
	 * changePasswordCode matches API.login's optional field, which that call leaves out of the
	 * request when null.
	 */
	void asyncLogin(Uci uci, String password, String changePasswordCode, OnLoginCallback callback);
	/**
	 * force matches API.register's field, sent there as the text force when true and as an empty
	 * value when false.
	 */
	void asyncRegister(Uci uci, String password, boolean force, OnLoginCallback callback);
	void asyncRegisterDevice(SimpleCalrinexCallback callback);
	/**
	 * Both cached getters return a List directly rather than taking a callback.
	 */
	List<Friend> getFriendsCached();
	List<RankingItem> getRankingCached();
	void asyncUpdateDisplayName(String displayName, SimpleCalrinexCallback callback);
	void asyncUpdateIcon(Bitmap icon, SimpleCalrinexCallback callback);
	void asyncFetchIcon(String calrinexId, OnFetchImageCallback callback);
	void asyncFetchAppBanner(String appId, String aspect, OnFetchImageCallback callback);
	/**
	 * API.fetchBanner, the matching static call, sends the token only to the API host and returns
	 * an empty image for a null or empty url.
	 */
	void asyncFetchBanner(String url, OnFetchImageCallback callback);
	/**
	 * API.fetchAllIcons, the matching static call, throws ServerErrorException on a transport
	 * failure instead of returning an error response.
	 */
	void asyncFetchAllIcons(List<String> calrinexIds, OnFetchAllIconsCallback callback);
	String getCalrinexId();
	void asyncFetchDisplayName(String calrinexId, OnFetchDisplayNameCallback callback);
	void asyncSendPresent(String toUserId, String category, String content, String tmpl, SimpleCalrinexCallback callback);
	void asyncFetchPresents(OnFetchPresentsCallback callback);
	void asyncReceivePresent(String presentId, SimpleCalrinexCallback callback);
	void asyncDeletePresent(String presentId, SimpleCalrinexCallback callback);
	void asyncRestorePresents(SimpleCalrinexCallback callback);
	void asyncRegisterInviteCode(String code, SimpleCalrinexCallback callback);
	void asyncInviteCodeV2GetCode(OnFetchInviteCodeV2GetCodeCallback callback);
	void asyncInviteCodeV2GetData(OnFetchInviteCodeV2GetDataCallback callback);
	void asyncInviteCodeV2Input(String code, SimpleCalrinexCallback callback);
	void asyncInviteCodeV2TakeReward(String rewardId, SimpleCalrinexCallback callback);
	String getInviteCode();
	void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback);
	void asyncVerifyPhoneNumber(String phoneNumber, SimpleCalrinexCallback callback);
	/**
	 * code is the secret given for the phone number, sent as the "code" field of the registration.
	 */
	void asyncRegisterPhoneNumberWithSecret(String code, String phoneNumber, String password,
			boolean force, OnLoginCallback callback);
	/**
	 * Unlike its neighbours this method has no async prefix, though it also reports through a
	 * callback.
	 */
	void addUciForLogin(Uci uci, String password, OnLoginCallback callback);
	void asyncUnbindUci(Uci uci, SimpleCalrinexCallback callback);
	void asyncSendUserData(String id, String serialized, SimpleCalrinexCallback callback);
	void asyncRecieveUserData(String id, OnFetchUserDataCallback callback);
	void asyncUpdateUserAccessPage(String page, SimpleCalrinexCallback callback);
	void asyncFetchChangePasswordCode(Uci uci,
			OnFetchPasswordChangeCodeCallback onFetchPasswordChangeCodeCallback);
	String getIconCacheFilePath(String calrinexId);

}
