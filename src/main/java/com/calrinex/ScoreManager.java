/*
 * Keeps each play session's running score in a map keyed by its token. The score is stored XORed
 * with the token's random value and XORed again on read.
 */
package com.calrinex;

import java.util.HashMap;
import java.util.Map;

public class ScoreManager {

	private Map<PlaySessionToken, Integer> scores = new HashMap<PlaySessionToken, Integer>();

	public PlaySessionToken startPlay() {

		PlaySessionToken token = new PlaySessionToken();
		scores.put(token, (0 ^ token.hashCode()));

		return token;
	}

	public void putTempScore(PlaySessionToken token, int score) {

		this.scores.put(token, (score ^ token.hashCode()));
	}

	public int getTempScore(PlaySessionToken token) {

		// With score 5 and hash 3 the map holds 6, and 6 ^ 3 gives 5. An unknown token yields
		// null, and unboxing it throws NullPointerException.
		return scores.get(token) ^ token.hashCode();
	}
}
