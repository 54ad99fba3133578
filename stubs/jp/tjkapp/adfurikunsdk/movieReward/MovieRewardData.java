// Stand-in for Adfurikun's MovieRewardData (not to be had as a jar): the ad network that serves a video.
package jp.tjkapp.adfurikunsdk.movieReward;

public class MovieRewardData {
	public String adnetworkKey;
	public String adnetworkName;
}
