/*
 * Opens the AMoAd wall as a separate activity when open() is called; add() and close() only post
 * empty work to the UI thread.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amoad.amoadsdk.AMoAdSdkWallActivity;

public class ApplipromotionPlugin {
	private static final String APP_KEY = "YOUR_AMOAD_APP_KEY";
	
	public static void add(final Activity activity,String sceneName)
	{
		Log.d("ApplipromotionPlugin add sceneName = ", sceneName);
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        }
		});
	}

	public static void open(final Activity activity,String sceneName)
	{
		Log.d("ApplipromotionPlugin open sceneName = ", sceneName);
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	// Explicit intent to the wall activity carrying APP_KEY as the appKey extra; the
            	// ACTION_VIEW action does not change which component is started.
            	Intent intent = new Intent(activity.getApplicationContext(), AMoAdSdkWallActivity.class);
		        intent.putExtra("appKey", APP_KEY);
		        intent.setAction(Intent.ACTION_VIEW);
		        activity.startActivity(intent);
            }
		});
	}

	public static void close(final Activity activity,String sceneName)
	{
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        }
		});
	}
}
