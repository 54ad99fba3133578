// Stand-in for the DirectTap ad SDK's DirectTapAdGroupListener (not to be had as a jar): told of the ads fetched for the
// app's own list; cause 0 means no ad was received.
package com.directtap;

public interface DirectTapAdGroupListener {
	void onReceiveAds(DirectTapAdGroup ads);
	void onFailedToReceiveAds(int cause);
}
