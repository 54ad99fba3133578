/*
 * Loads and plays rewarded video through the Adfurikun movie-reward SDK and reports the outcome
 * through a static int that the caller polls. add creates the shared reward object on the UI
 * thread and attaches a listener that tracks whether a video is ready. open checks that readiness,
 * plays the video and records finished or failed. getIsViewingVideo returns the recorded result.
 * Until add has run and a preload has succeeded, open cannot play and records failure.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.Log;

import jp.tjkapp.adfurikunsdk.movieReward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.movieReward.MovieRewardData;

public class RwVideoPlugin
{
    // DoPrintログ用
    private static final String _AdfrikunVideoLogTag = "AdfrikunVideo";
    private static final String ADFURIKUN_APPID = "YOUR_ADFURIKUN_APPID";

    /**
     * Only the preload listener changes this flag: it becomes true on a successful prepare and
     * false when a preload starts or fails, so it stays false from add until the first success.
     */
    private static boolean isEnableVideoAds = false;
    /**
     * open sets this back to 2, so a poll never reads the previous play's result.
     */
    public static volatile int isViewingVideo = 2; //0: Video failed 1: Video was completed 2: Not viewed yet

    /****************************************************************************
     * RwVideoPlugin add
     ***************************************************************************/
    private static AdfurikunMovieReward mReward;
    /**
     * Every call replaces mReward with a new reward object and listener, so the most recent add
     * decides what open plays.
     */
    public static void add(final Activity activity, final String sceneName)
    {
  Log.d(_AdfrikunVideoLogTag, "RwVideoPlugin add sceneName = " + sceneName );
       activity.runOnUiThread(new Runnable()
       {
         public void run()
       {
         mReward = new AdfurikunMovieReward(ADFURIKUN_APPID, activity);
         mReward.setStateListener(
           new AdfurikunMovieReward.Inf_StateListener() {
             @Override
             public void onStartPreload( MovieRewardData movieRewardData ) {
               Log.d(_AdfrikunVideoLogTag, "動画の事前読み込みを開始しました。"+ movieRewardData.adnetworkKey + ":" + movieRewardData.adnetworkName);
          // Starting a new preload clears readiness, so an open during loading falls through to
          // the failure branch.
          isEnableVideoAds = false;

             }
             @Override
             public void onPrepareSuccess( MovieRewardData movieRewardData ) {
               Log.d(_AdfrikunVideoLogTag, "動画の準備が完了しました。"+ movieRewardData.adnetworkKey + ":" + movieRewardData.adnetworkName);
          isEnableVideoAds = true;
             }
             @Override
             public void onFailurePreload( MovieRewardData movieRewardData ) {
               Log.d(_AdfrikunVideoLogTag, "動画の事前読み込みが失敗しました。"+ movieRewardData.adnetworkKey + ":" + movieRewardData.adnetworkName);
          isEnableVideoAds = false;
             }
       }
        );

       }         
       });
    }

    /****************************************************************************
     * RwVideoPlugin show
     ***************************************************************************/
    public static void open(final Activity activity, final String sceneName)
    {
    Log.d(_AdfrikunVideoLogTag, "RwVideoPlugin open sceneName = " + sceneName );
    // The reset happens on the calling thread before the runnable is queued, so a poll made right
    // after open reads 2 until the UI-thread code or a player callback writes 0 or 1.
    isViewingVideo = 2;
       activity.runOnUiThread(new Runnable()
       {
         public void run()
         {
      // Both the listener flag and isPrepared() must hold. If the flag is set but isPrepared() is
      // false, open only logs and isViewingVideo stays 2.
      if ( isEnableVideoAds == true )
      {
        // mReward is non-null here, because the flag can only turn true from a listener attached
        // to a reward object created in add.
        if ( mReward.isPrepared() ) {
                // 動画の再生開始
          mReward.play( new AdfurikunMovieReward.Inf_ActionListener() {
              @Override
              public void onStartPlaying( MovieRewardData movieRewardData ) {
                Log.d(_AdfrikunVideoLogTag, "動画広告の再生を開始しました。("
                + movieRewardData.adnetworkKey + ":" + movieRewardData.adnetworkName + ")" );
              }

              @Override
              public void onFinishedPlaying( MovieRewardData movieRewardData ) {
                Log.d(_AdfrikunVideoLogTag, "動画広告の再生が完了しました。("
                + movieRewardData.adnetworkKey + ":" + movieRewardData.adnetworkName + ")" );
              // A completed play records 1, then reload starts loading the next video so a later
              // open can play again.
              isViewingVideo = 1;
              // 動画終了後、必要に応じてリロードできる
              mReward.reload();
                  Log.d(_AdfrikunVideoLogTag, "動画広告の再読み込みを開始します。" );
            }

              @Override
              public void onFailedPlaying( MovieRewardData movieRewardData ) {
                Log.d(_AdfrikunVideoLogTag, "動画広告の再生が中断しました。("
                + movieRewardData.adnetworkKey + ":" + movieRewardData.adnetworkName + ")" );
              // An interrupted play records 0 and also reloads, so a failed video does not stop
              // later attempts.
              isViewingVideo = 0;
                  // 動画終了後、必要に応じてリロードできる
                  mReward.reload();
                  Log.d(_AdfrikunVideoLogTag, "動画広告の再読み込みを開始します。" );
                  }
                  }
                  );

                  } else {
           Log.d(_AdfrikunVideoLogTag, "動画広告の準備中です。" );
           }
           }
           else

          {
          // With no prepared video, open records failure (0) at once instead of leaving the
          // pending value 2.
          isViewingVideo = 0;
          }
         }
        }      
       );
  }

    /****************************************************************************
     * RwVideoPlugin hide
     ***************************************************************************/
    public static void close(final Activity activity, final String sceneName)
    {
       // close only posts an empty runnable and does not touch mReward.
       activity.runOnUiThread(new Runnable()
       {
         public void run()
         {
         }
    });
    }


    /**
     * Returns 2 from open until a result arrives, then 1 for a finished video, or 0 for an
     * interrupted or unavailable one; the value stays until the next open.
     */
    public static int getIsViewingVideo()
{
 return isViewingVideo;
}
}
