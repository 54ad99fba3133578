// Stand-in for the Facebook SDK's SessionState (the SDK is not to be had as a plain jar).
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
