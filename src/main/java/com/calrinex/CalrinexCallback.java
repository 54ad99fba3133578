/*
 * Base of result callbacks; each concrete one must implement onError.
 */
package com.calrinex;

public abstract class CalrinexCallback {
	// ---------------------------------------------------------------------------------------
	public abstract void onError(CalrinexError error, String message);
}
