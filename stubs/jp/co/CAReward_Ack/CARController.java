// Stand-in for CAReward's CARController (the reward-ad conversion SDK, not to be had as a jar): it takes the app's
// settings and keeps the launch notices it is sent.
package jp.co.CAReward_Ack;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CARController {
	public static String appkey;
	public static String cid;
	public static String pid;
	public static String cpi;
	public static boolean mcwait;
	public static int nor;
	public static final List<Intent> launches = new ArrayList<Intent>();

	public static void notifyAppLaunch(Context context, Intent intent) {
		launches.add(intent);
		Log.d("CAReward", "notifyAppLaunch appkey=" + appkey + " cid=" + cid);
	}
}
