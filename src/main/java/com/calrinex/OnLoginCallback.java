package com.calrinex;

/**
 * calrinexId names the logged-in user; the mock reports "user1" or "1".
 */
public abstract class OnLoginCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(String calrinexId);
}
