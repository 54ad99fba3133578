/*
 * Receives a display name together with the calrinex id it belongs to.
 */
package com.calrinex;

public abstract class OnFetchDisplayNameCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(String calrinexId, String displayName);
}
