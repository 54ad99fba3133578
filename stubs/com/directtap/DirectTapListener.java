// Stand-in for the DirectTap ad SDK's DirectTapListener (not to be had as a jar): told of a full-screen ad's life.
package com.directtap;

import android.app.Activity;

public interface DirectTapListener {
	void onStartWaiting(Activity activity);
	void onShow(Activity activity);
	void onDismiss(Activity activity, int cause);
	boolean onShowNotPossible(Activity activity, int cause);
}
