package com.calrinex;

import java.util.Map;

/**
 * Not a CalrinexCallback, so there is no onError; it gets a pushed message and its data.
 */
public abstract class OnReceiveNotificationCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onReceive(String message, Map<String, String> data);
}
