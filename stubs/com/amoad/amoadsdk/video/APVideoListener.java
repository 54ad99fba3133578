// Stand-in for AMoAd's APVideoListener (not to be had as a jar): told whether the video ads were set up.
package com.amoad.amoadsdk.video;

public interface APVideoListener {
	void onSuccess();
	void onFailure(String errMsg);
}
