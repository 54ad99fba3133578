// Stand-in for the Facebook SDK's Settings (the SDK is not to be had as a plain jar): keeps the logging behaviours.
package com.facebook;

import java.util.EnumSet;

public final class Settings {
	private static final EnumSet<LoggingBehavior> behaviors = EnumSet.noneOf(LoggingBehavior.class);

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		behaviors.add(behavior);
	}
}
