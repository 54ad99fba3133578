// Stand-in for AMoAd's APVideoReward (not to be had as a jar): the reward judged after a video.
package com.amoad.amoadsdk.video;

public class APVideoReward {
	public String rewardAmount;
}
