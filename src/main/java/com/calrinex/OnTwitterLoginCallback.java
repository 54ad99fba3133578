/*
 * Concrete callback whose two methods do nothing, so a subclass overrides only the outcomes it
 * needs. A successful login passes an id and a name.
 */
package com.calrinex;

public class OnTwitterLoginCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public void onSuccess(String id, String name) {
		
	}

	// ---------------------------------------------------------------------------------------
	@Override
	public void onError(CalrinexError error, String message) {
		
	}
}
