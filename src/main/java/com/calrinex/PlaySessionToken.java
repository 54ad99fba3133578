/*
 * Identifies a play session by the random int it draws when built. Two tokens are equal exactly
 * when those ints match, so they can serve as HashMap keys.
 */
package com.calrinex;

import java.util.Random;

public class PlaySessionToken {

	// hashCode()は生成時の乱数をそのまま返す

	private int hash;

	public PlaySessionToken() {
		Random r = new Random();
		this.hash = r.nextInt();
	}
	
	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof PlaySessionToken
				&& this.hashCode() == o.hashCode();
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
