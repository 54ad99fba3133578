/*
 * Drives Unity Ads video from static calls and reports the result as an int that the caller polls.
 * add initializes the SDK with an anonymous listener. That listener marks whether an ad was
 * fetched and records a fetch failure or the closing of the ad view. open shows an ad only after a
 * successful fetch, and getIsViewingUnityAds returns the recorded state. The class also implements
 * the listener interface with its own methods, but those only update the fetch flag or log.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UnityVideoAdsPlugin implements IUnityAdsListener
{
  // DoPrintログ用
  private static final String _UnityAdsLogTag = "UnityAds";
  private static volatile boolean isEnableUnityAds = false; // UnityAds広告の事前読み込みに成功したかどうかを判定するフラグ  
  /**
   * Volatile because SDK callbacks write it and the caller reads it; 1 is recorded when the ad
   * view hides, whether or not the video was skipped.
   */
  public static volatile int isViewingUnityAds = 2; //0: Fetch failed 1: Video was closed 2: Not viewed yet

    private static final String DIRECTTOP_APPLICATION_CODE = "YOUR_APPLICATION_CODE";

  //DirectTapテストモード
  private static final boolean DIRECTTOP_TEST_MODE = false;
  
  //DirectTapの初期表示拡大率
  private static int DIRECTTOP_ICON_SIZE = 60;
  
  /**
   * close compares the scene name with this string, and a match does nothing further.
   */
  private static final String STR_UNITYADS = "unityads";

  /****************************************************************************
   * UnityVideoAdsPlugin add
   ***************************************************************************/
  public static void add(final Activity activity, final String sceneName)
  {
    Log.d("UnityVideoAdsPlugin add sceneName = ", sceneName );
  activity.runOnUiThread(new Runnable()
   {
    public void run()
    {
  // The listener passed here is a new anonymous object, not this class, and it is the one that
  // writes both static state fields.
  UnityAds.init(activity, "YOUR_UNITYADS_GAME_ID", new IUnityAdsListener() {
    @Override
    public void onFetchCompleted() {
      Log.d(_UnityAdsLogTag, "UnityAdsActivity->onFetchCompleted()---------------------------");
      isEnableUnityAds = true;
    }

     @Override
     public void onFetchFailed() {
       Log.d(_UnityAdsLogTag, "UnityAdsActivity->onFetchFailed()---------------------------");
       isEnableUnityAds = false;
       // A failed fetch records 0 right away, so a caller polling before any open already sees
       // failure.
       isViewingUnityAds = 0;
     }

     @Override
     public void onShow() {
       Log.d(_UnityAdsLogTag, "Video was onShow!---------------------------");
     }

     @Override
     public void onHide() {
       Log.d(_UnityAdsLogTag, "Video was onHide!---------------------------");
       // Hiding the ad view counts as the end of viewing; whether the video was skipped only
       // reaches the log in onVideoCompleted.
       isViewingUnityAds = 1;
     }

     @Override
     public void onVideoStarted() {
       Log.d(_UnityAdsLogTag, "Video was onVideoStarted!---------------------------");
     }

     @Override
     public void onVideoCompleted(String rewardItemKey, boolean skipped) {
      if(skipped) {
           Log.d(_UnityAdsLogTag, "Video was onVideoCompleted skipped!---------------------------");

      } else {
         Log.d(_UnityAdsLogTag, "Video was onVideoCompleted not skipped!---------------------------");
       
      }
    }

  }
  );

   }
    });

  }
    
  /**
   * These instance callbacks mirror the anonymous ones but only change isEnableUnityAds; the
   * onFetchFailed here leaves isViewingUnityAds untouched.
   */
  @Override
  public void onFetchCompleted() {
   Log.d(_UnityAdsLogTag, " 2 UnityAdsActivity->onFetchCompleted()");
   isEnableUnityAds = true;
  }

  @Override
  public void onFetchFailed() {
    isEnableUnityAds = false;     
  }

  @Override
  public void onShow() {
      
  }

  @Override
  public void onHide() {
      
  }

  @Override
  public void onVideoStarted() {
     }

  @Override
  public void onVideoCompleted(String rewardItemKey, boolean skipped) {
    if(skipped) {
      // Do not fire event to provide a reward
       Log.d(_UnityAdsLogTag, "2 Video was skipped!");
  
     } else {
    }
  }

  /****************************************************************************
   * UnityVideoAdsPlugin show
   ***************************************************************************/
  public static void open(final Activity activity, final String sceneName)
  {
  Log.d(_UnityAdsLogTag, "UnityVideoAdsPlugin open sceneName = " + sceneName );
  // Writes 2 when a fetched ad is about to show and 0 otherwise, before the runnable is queued;
  // onHide later turns 2 into 1.
  isViewingUnityAds = isEnableUnityAds ? 2 : 0;
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
   // Before a successful fetch, open does nothing, and isViewingUnityAds reads 0, as after a failed fetch.
   if(isEnableUnityAds) {
      UnityAds.show(); 
   }
      }
    });
  }
  
  /****************************************************************************
   * UnityVideoAdsPlugin hide
   ***************************************************************************/
  public static void close(final Activity activity, final String sceneName)
  {
     activity.runOnUiThread(new Runnable()
     {
       public void run()
       {
         if (sceneName.equals(STR_UNITYADS)) {
            }
         }
     });
  }

  /**
   * Returns 2 while an ad is pending or was never shown, 1 after the ad view hides, and 0 when no
   * ad was fetched.
   */
  public static int getIsViewingUnityAds()
{
 return isViewingUnityAds;
}

}
