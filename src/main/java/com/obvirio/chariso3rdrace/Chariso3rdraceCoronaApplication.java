package com.obvirio.chariso3rdrace;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The game's Application. It holds the one analytics Tracker the Lua library sends its hits to.
 */
public class Chariso3rdraceCoronaApplication extends Application {

	private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";

	private Tracker tracker;

	/**
	 * Synchronized so that concurrent first calls create only one Tracker. Every later call
	 * returns that same instance.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
		}
		return tracker;
	}
}
