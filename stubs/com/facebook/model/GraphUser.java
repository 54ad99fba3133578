// Stand-in for the Facebook SDK's GraphUser (the SDK is not to be had as a plain jar): a Facebook account.
package com.facebook.model;

public class GraphUser {
	private final String id;
	private final String name;

	public GraphUser(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Made from the id here; the SDK gives the account's own username.
	 */
	public String getUsername() {
		return "user" + id;
	}
}
