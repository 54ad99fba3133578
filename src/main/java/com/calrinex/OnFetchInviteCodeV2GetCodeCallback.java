/*
 * Receives the user's own invite code, or an error through onError.
 */
package com.calrinex;

public abstract class OnFetchInviteCodeV2GetCodeCallback extends
		CalrinexCallback {

	public abstract void onSuccess(String code);
}
