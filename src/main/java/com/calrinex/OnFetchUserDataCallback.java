/*
 * Receives user data as the serialized string it was stored as.
 */
package com.calrinex;

public abstract class OnFetchUserDataCallback extends CalrinexCallback {

	public abstract void onSuccess(String serializedData);
}
