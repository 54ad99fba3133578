/*
 * Receives the fetched friend list, or an error through onError.
 */
package com.calrinex;

import java.util.List;

public abstract class OnFetchFriendsCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(List<Friend> friends);
}
