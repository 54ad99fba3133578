// Stand-in for AMoAd's APVideoOnTriggerClickListener (not to be had as a jar): told of the reward after a video.
package com.amoad.amoadsdk.video;

public interface APVideoOnTriggerClickListener {
	void onCompletedRewardJudge(APVideoReward reward);
	void onFailedToViewdAd(String errMsg);
}
