/*
 * Builds the API endpoint URIs by joining baseHost, the version "v1.0" and a fixed path for each
 * method. The host can be replaced through the "calrinex.baseHost" system property when the class
 * loads. urlTransit alone skips the version and returns an Android Uri, not a java.net.URI.
 */
package com.calrinex;

import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

final class Config {
	/**
	 * Must end in "/", because url appends the version right after it; with the default host, the
	 * login URI ends in "v1.0/login".
	 */
	public static final String baseHost = System.getProperty("calrinex.baseHost", "https://api.scoreboard.example/");
	private static final String apiVersion = "v1.0";
	
	/**
	 * 1000·60·60·24·14 = 1,209,600,000 ms, which still fits in int arithmetic before widening to
	 * long; a span of 28 days computed the same way would overflow int.
	 */
	public static long ACCESS_TOKEN_VALID_TIME = 1000 * 60 * 60 * 24 * 14; // 2 week

	public static URI urlAPILogin() {
		return url("/login");
	}
	
	public static URI urlAPIRegister() {
		return url("/register");
	}
	
	public static URI urlAPIRegisterDevice() {
		return url("/registerDevice");
	}
	
	/**
	 * A URISyntaxException is logged and rethrown as an unchecked RuntimeException without its
	 * cause, so a malformed host property fails at the first URI request.
	 */
	private static URI url(String path) {
		try {
			return new URI(baseHost + apiVersion + path);
		} catch (URISyntaxException e) {
			Log.e("Calrinex", e.getMessage(), e);
			throw new RuntimeException();
		}
	}

	public static URI verifyPhoneNumber() {
		return url("/verifyPhoneNumber");
	}

	public static URI passwordChangeCode() {
		return url("/passwordChangeCode");
	}
	
	public static URI registerPhoneNumberBySecret() {
		return url("/registerPhoneNumberBySecret");
	}
	
	public static URI urlUpdateGraph() {
		return url("/updateGraph");
	}

	public static URI urlFetchFriends() {
		return url("/friends");
	}

	public static URI urlFetchRanking() {
		return url("/rankingPeriod");
	}

	public static URI urlFetchRankingStageAndPeriod() {
		return url("/rankingPeriodAndStage");
	}
	
	public static URI urlFetchRankingGlobal() {
		return url("/rankingGlobal");
	}	

	public static URI urlFetchRankingStage() {
		return url("/rankingStage");
	}

	public static URI urlFetchRankingEvent() {
		return url("/rankingEvent");
	}
	
	public static URI urlFriendLastScores() {
		return url("/friendLastScores");
	}
	
	public static URI urlAddCommentToLastScore() {
		return url("/addCommentToLastScore");
	}

	public static URI urlSendScore() {
		return url("/sendScore");
	}

	public static URI urlSendScoreEvent() {
		return url("/sendScoreEvent");
	}	
	
	public static URI urlUpdateDisplayName() {
		return url("/updateDisplayName");
	}

	public static URI urlUpdateIcon() {
		return url("/updateIcon");
	}

	public static URI urlFetchDisplayName() {
		return url("/displayName");
	}

	public static URI urlFetchIcon() {
		return url("/icon");
	}
	
	public static URI urlFetchAppBanner() {
		return url("/appBanner");
	}
	
	public static URI urlFetchAllIcons() {
		return url("/allIcons");
	}

	public static URI urlFetchRelatedItems() {
		return url("/relatedItems");
	}

	public static URI urlSendPresent() {
		return url("/sendPresent");
	}
	
	public static URI urlPresents() {
		return url("/presents");
	}

	public static URI urlReceivePresent() {
		return url("/receivePresent");
	}

	public static URI urlRestorePresents() {
		return url("/restorePresents");
	}

	public static URI urlDeletePresent() {
		return url("/deletePresent");
	}
	
	/**
	 * The path registerInvitationCode is what this method returns, despite its name.
	 */
	public static URI urlInviteUser() {
		return url("/registerInvitationCode");
	}
	
	public static URI urlInviteCodeV2GetData() {
		return url("/inviteCodeV2GetData");
	}	

	public static URI urlInviteCodeV2GetCode() {
		return url("/inviteCodeV2GetCode");
	}	

	public static URI urlInviteCodeV2GetReward() {
		return url("/inviteCodeV2GetReward");
	}	

	public static URI urlInviteCodeV2Input() {
		return url("/inviteCodeV2Input");
	}	

	/**
	 * Uri.parse does not throw; "to" is concatenated into the query exactly as passed.
	 */
	public static Uri urlTransit(String to) {
		return Uri.parse(baseHost + "transit.html?to=" + to);
	}

	public static URI urlAddUciForLogin() {
		return url("/addUciForLogin");
	}

	public static URI urlUnbindUci() {
		return url("/unbindUci");
	}

	public static URI urlSendUserData() {
		return url("/sendUserData");
	}

	public static URI urlRecieveUserData() {
		return url("/recieveUserData");
	}

	public static URI urlUpdateUserAccessPage() {
		return url("/updateUserAccessPage");
	}
}
