/*
 * Wraps the AMoAd rewarded video SDK in static calls that callers can make from outside the UI
 * thread, since each SDK call is posted with runOnUiThread. add() initializes the SDK with the
 * media app key. On success it prepares an ad and sets isEnableVideoAds. open() loads a trigger
 * and starts the reward judgement, then writes the outcome into a volatile int that callers poll
 * through getIsViewingApplipromotionVideo(). Until add() has succeeded, open() reports 0 at once.
 * close() posts an empty task.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.amoad.amoadsdk.AMoAdSdk;
import com.amoad.amoadsdk.video.APVideoListener;
import com.amoad.amoadsdk.video.APVideoLoadTriggerListener;
import com.amoad.amoadsdk.video.APVideoOnTriggerClickListener;
import com.amoad.amoadsdk.video.APVideoReward;
import com.amoad.amoadsdk.video.APVideoTrigger;

public class ApplipromotionVideoPlugin {
    private static final String _ApplipromotionRewardVideoLogTag = "ApplipromotionVideo";
    /**
     * Set only in the initVideoAd success callback. open() reads it on the UI thread to choose
     * between loading a trigger and reporting 0.
     */
    private static boolean isEnableVideoAds = false;
    private static final String MEDIA_APP_KEY = "YOUR_MEDIA_APP_KEY";
    private static final String TRIGGER_KEY = "YOUR_TRIGGER_KEY";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    public static void add(final Activity activity, String sceneName) {

        Log.d("ApplipromotionVideoPlugin add sceneName = ", sceneName);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                /**
                 * 動画の呼び出しを行うために必要な「メディアアプリキー」の設定をAMoAdSdkに行う。
                 */
                AMoAdSdk.initVideoAd(activity.getApplicationContext(), MEDIA_APP_KEY, new APVideoListener() {
                    public void onSuccess() {
                        Log.d(_ApplipromotionRewardVideoLogTag, "initVideoAd---------------------------");
                        // prepareAd is called before the flag flips, so open() never sees true
                        // without prepareAd having run.
                        AMoAdSdk.prepareAd();
                        isEnableVideoAds = true;
                    }

                    // A failure leaves isEnableVideoAds false, so every later open() ends in 0.
                    public void onFailure(String errMsg) {
                    }
                });
            }

        });
    }

    /**
     * Polled through getIsViewingApplipromotionVideo(). It is 2 until open() reaches an outcome, 0
     * for no reward or any failure, and 1 for a granted reward. open() sets it back to 2, so a
     * poll never reads an earlier result.
     */
    public static volatile int isViewingApplipromotionVideo = 2;//未初期化(0=未完了、1＝完了)

    public static void open(final Activity activity, String sceneName) {

        Log.d(_ApplipromotionRewardVideoLogTag, "ApplipromotionVideoPlugin open sceneName = " + sceneName);
        // Reset on the caller's thread before the task is posted, so a poll made right after
        // open() returns sees 2.
        isViewingApplipromotionVideo = 2;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isEnableVideoAds) {
                    AMoAdSdk.loadTrigger(TRIGGER_KEY, new APVideoLoadTriggerListener() {
                        public void onLoadTrigger(final APVideoTrigger trigger) {
                            Log.d(_ApplipromotionRewardVideoLogTag, " onLoadTrigger リガー画像の読み込みに成功、画像表示まで少し時間かかります");

                            AMoAdSdk.onTriggerClick(activity,trigger,"inAppUserId",SECRET_KEY,new APVideoOnTriggerClickListener(){
                                public void onCompletedRewardJudge(APVideoReward reward) {
                                    // TextUtils.isEmpty treats both null and "" as no reward. For
                                    // example, a rewardAmount of "10" sets 1, while null sets 0.
                                    if (TextUtils.isEmpty(reward.rewardAmount)) {//nullか空か調べる
                                        Log.d(_ApplipromotionRewardVideoLogTag, " onCompletedRewardJudge = false ");
                                        isViewingApplipromotionVideo = 0;
                                    } else {
                                        Log.d(_ApplipromotionRewardVideoLogTag, " onCompletedRewardJudge = true ");
                                        isViewingApplipromotionVideo = 1;
                                    }
                                }
                                public void onFailedToViewdAd(String errMsg) {
                                    isViewingApplipromotionVideo = 0;
                                }
                            });

                        }

                        // A trigger load failure also ends the poll with 0, so the caller is not
                        // left waiting on 2.
                        public void onFailedToLoadTrigger(String triggerKey, String errMsg) {
                            isViewingApplipromotionVideo = 0;
                        }
                    });
                }
                else
                {
                    isViewingApplipromotionVideo = 0;
                }
            }
        });

    }

    public static void close(final Activity activity,String sceneName) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Reads the volatile field, so a value written by an SDK callback on the UI thread is visible
     * to the polling thread.
     */
    public static int getIsViewingApplipromotionVideo(){
        return isViewingApplipromotionVideo;
    }

}
