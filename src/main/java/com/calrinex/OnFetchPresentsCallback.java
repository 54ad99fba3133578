/*
 * Receives the fetched presents, or an error through onError.
 */
package com.calrinex;

import java.util.List;

public abstract class OnFetchPresentsCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(List<Present> presents);
}
