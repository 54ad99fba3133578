// Stand-in for the Facebook SDK's Response (the SDK is not to be had as a plain jar): null error on success.
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
