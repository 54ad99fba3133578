// Stand-in for the Facebook SDK's LoggingBehavior (the SDK is not to be had as a plain jar).
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
