/*
 * Receives the friend list after the friend graph is updated.
 */
package com.calrinex;

import java.util.List;

public abstract class OnUpdateGrapheCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(List<Friend> friends);
}
