// Stand-in for the Facebook SDK's FacebookRequestError (the SDK is not to be had as a plain jar).
package com.facebook;

public class FacebookRequestError {
	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
