/*
 * Keeps one interstitial ad, loads it ahead of time and shows it on request for the result scene.
 * add() builds the ADGInterstitial for the calling activity, registers a listener and preloads.
 * The listener's callbacks set the shared isShow flag, which open() checks before calling show().
 * All state is static and every change is posted to the activity's UI thread, so calls from any
 * thread take effect there in the order they were posted. open() does nothing until add() has run
 * and an ad has arrived, because isShow starts false.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.Log;

import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

public class ADGInterstitialPlugin {
	
	private static final String _ADGPluginLogTag = "ADGPlugin";
	private static ADGInterstitial adgInterstitial = null;
	/**
	 * Activity the current interstitial was built for; add() compares against it to decide whether
	 * to rebuild.
	 */
	private static Activity adgActivity = null;
	private static final String MEDIAID_RESULT = "ADG_LOCATION_ID_INTERSTITIAL";
	private static final String STR_RESULT = "result_interstitial_adgene";
	
	/**
	 * Set true when an ad arrives and false when loading fails; neither show() nor closing the ad
	 * clears it.
	 */
	private static boolean isShow = false;
	
	public static void add(final Activity activity,String sceneName)
	{
		Log.d("ADGInterstitialPlugin add sceneName = ", sceneName);
		activity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	// Built on the first call and again when the calling activity changes; later calls
	        	// from the same activity just preload the existing instance again.
	        	if (adgInterstitial == null || adgActivity != activity) 
				{
	        		adgActivity = activity;
	        		adgInterstitial = new ADGInterstitial(activity);
	        		adgInterstitial.setLocationId(MEDIAID_RESULT);
	        		adgInterstitial.setCloseButtonType(101);
	        		adgInterstitial.setAdListener(new ADGInterstitialListener() {
	        			
	        			@Override
	        			public void onReceiveAd() {
	        				Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onReceiveAd");
	        				isShow = true;
	        			}
	        			
	        			@Override
	        			public void onFailedToReceiveAd() {
	        				Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onFailedToReceiveAd");
	        				isShow = false;
	        			}
	        			
	        			// Preloads through the static field rather than a captured reference, so
	        			// it reloads whichever instance is current when the ad closes.
	        			@Override
	        			public void onCloseInterstitial() {
	        				Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onCloseInterstitial");
	        				//次の広告のために、preload。ここではアプリ側で制御
	        				adgInterstitial.preload();
	        			}
	        		});
        			adgInterstitial.preload();
				}
				else
				{
					adgInterstitial.preload();
				}
	        }
		});
	}

	public static void open(final Activity activity,final String sceneName, boolean accidentalClick)
	{
		Log.d(_ADGPluginLogTag,"ADGInterstitialPlugin open sceneName = "+sceneName);
		Log.d(_ADGPluginLogTag,"ADGInterstitialPlugin open isShow = "+isShow);
		Log.d(_ADGPluginLogTag,"ADGInterstitialPlugin open accidentalClick = "+accidentalClick);
		activity.runOnUiThread(new Runnable() {
			public void run() {
    			// Any other scene name, or no ad received yet, leaves this call doing nothing.
    			if(sceneName.equals(STR_RESULT) && isShow)
				{
					boolean res = adgInterstitial.show();
					Log.d(_ADGPluginLogTag,"ADGInterstitialPlugin adgInterstitial.show() res = "+res);
					// When show() returns false, the instance is dropped and a new one is built
					// for this activity with the same settings and listener, then preloaded;
					// isShow keeps its old value until the new instance reports back.
					if (!res)
					{
						adgInterstitial = null;
						adgActivity = activity;
						adgInterstitial = new ADGInterstitial(activity);
		        		adgInterstitial.setLocationId(MEDIAID_RESULT);
		        		adgInterstitial.setCloseButtonType(101);
		        		adgInterstitial.setAdListener(new ADGInterstitialListener() {
		        			
		        			@Override
		        			public void onReceiveAd() {
		        				Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onReceiveAd");
		        				isShow = true;
		        			}
		        			
		        			@Override
		        			public void onFailedToReceiveAd() {
		        				Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onFailedToReceiveAd");
		        				isShow = false;
		        			}
		        			
		        			@Override
		        			public void onCloseInterstitial() {
		        				Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onCloseInterstitial");
		        				//次の広告のために、preload。ここではアプリ側で制御
		        				adgInterstitial.preload();
		        			}
		        		});
	        			adgInterstitial.preload();
					}
				}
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
