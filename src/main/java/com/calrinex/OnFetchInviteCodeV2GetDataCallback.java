/*
 * Receives the user's own code, the invited code, and the invite items.
 */
package com.calrinex;

import java.util.List;

public abstract class OnFetchInviteCodeV2GetDataCallback extends
		CalrinexCallback {

	public abstract void onSuccess(String myCode, String invitedCode,
			List<InviteCodeV2> items);
}
