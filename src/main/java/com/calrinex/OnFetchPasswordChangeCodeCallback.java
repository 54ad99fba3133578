/*
 * Receives the code issued for changing a password.
 */
package com.calrinex;

public abstract class OnFetchPasswordChangeCodeCallback extends CalrinexCallback {
	
	public abstract void onSuccess(String code);
}
