/*
 * Callback for operations that report only success. It restates onError as abstract, so concrete
 * subclasses must implement both methods.
 */
package com.calrinex;

public abstract class SimpleCalrinexCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess();

	// ---------------------------------------------------------------------------------------
	@Override
	public abstract void onError(CalrinexError error, String message);
}
