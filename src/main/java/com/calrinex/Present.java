/*
 * Plain mutable holder for one received present, filled through its setters and read back through
 * the matching getters; it does no checks, so each field stays null until its setter runs.
 */
package com.calrinex;

import java.util.Date;

/**
 * A present sent by another player (or by the game, sender id "0").
 */
public class Present {
	private String id;
	private String category;
	private String content;
	/**
	 * Holds the very Date object passed to setSentAt, and getSentAt returns that same object, so
	 * changing it later shows through here.
	 */
	private Date sentAt;
	private Friend sentFrom;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getSentAt() {
		return sentAt;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}

	public Friend getSentFrom() {
		return sentFrom;
	}

	public void setSentFrom(Friend sentFrom) {
		this.sentFrom = sentFrom;
	}
}
