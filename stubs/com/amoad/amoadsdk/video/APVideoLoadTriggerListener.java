// Stand-in for AMoAd's APVideoLoadTriggerListener (not to be had as a jar): told whether a video's trigger was loaded.
package com.amoad.amoadsdk.video;

public interface APVideoLoadTriggerListener {
	void onLoadTrigger(APVideoTrigger trigger);
	void onFailedToLoadTrigger(String triggerKey, String errMsg);
}
