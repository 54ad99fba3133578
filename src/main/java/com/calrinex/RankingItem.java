/*
 * Mutable record for one ranking row, filled through setters; the comment can be set but has no
 * getter, and the player stored by setUser is read back through getFriend.
 */
package com.calrinex;

/**
 * One row of a ranking. The player is set with setUser and read back with getFriend.
 */
public class RankingItem {
	private int rank;
	/**
	 * Explicitly zero, the same as the int default, so an item whose score was never set reports
	 * 0.
	 */
	private int score = 0;
	private boolean friend;
	private boolean self;
	private String comment;
	private Friend user;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setUser(Friend user) {
		this.user = user;
	}

	/**
	 * Returns the object given to setUser, or null if setUser was never called.
	 */
	public Friend getFriend() {
		return user;
	}
}
