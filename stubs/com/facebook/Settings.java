// Stand-in for the Facebook SDK's Settings (the SDK is not to be had as a plain jar): the stand-in SDK logs nothing,
// so adding a logging behaviour does nothing.
package com.facebook;

public final class Settings {
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
