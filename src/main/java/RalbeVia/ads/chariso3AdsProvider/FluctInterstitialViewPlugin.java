/*
 * Shows a fluct interstitial ad chosen by scene name. open() posts to the UI thread and maps the
 * scene to one of five media IDs. It then builds a FluctInterstitial on the application context
 * with a callback that ignores its status, and asks it to show. Any name that matches none of the
 * four compared scenes uses MEDIAID_RESULT. close() and retry() post empty tasks.
 * setPreferencesInt is a separate helper that stores one int in the package-named
 * SharedPreferences file.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jp.co.dorlero.android.fluct.jar.FluctInterstitial;

public class FluctInterstitialViewPlugin {

    /**
     * Scene names compared in open(). Each one selects the media ID of the matching MEDIAID_
     * constant.
     */
    private static final String STR_TITLE = "title_interstitial";
    /**
     * Not compared in open(), so the result scene reaches MEDIAID_RESULT through the final else
     * branch.
     */
    private static final String STR_RESULT = "result_interstitial_fluct";
    private static final String STR_LOT = "lot_interstitial";
    private static final String STR_NOLIFE = "nolife_interstitial";
    private static final String STR_REC = "rec_interstitial";

    private static final String MEDIAID_TITLE = "YOUR_MEDIA_ID_TITLE";
    private static final String MEDIAID_RESULT = "YOUR_MEDIA_ID_RESULT";
    private static final String MEDIAID_LOT = "YOUR_MEDIA_ID_LOT";
    private static final String MEDIAID_NOLIFE = "YOUR_MEDIA_ID_NOLIFE";
    private static final String MEDIAID_REC = "YOUR_MEDIA_ID_REC";

    private static final int idq_=1464230769;
    private static final int idr_=1464230770;
    private static final int idt_=1464230772;
    private static final int idg_=1464230759;

    private static float FLUCT_WIDTH=320;
    private static float FLUCT_HIGHT=270;

    private static String userDefaultsKey_ = "retry-from-plugin";

    private static String currentSceneName;

    public static void open(final Activity activity, String sceneName) {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // Runs on the UI thread, possibly after the calling thread has already returned
                // from open().
                Log.d("FluctWebViewPlugin open run ", sceneName);

                // Matching is exact and case-sensitive. For example, "Title_interstitial" matches
                // no branch and gets the result ad.
                if (STR_TITLE.equals(sceneName)) {
                    // A callback class is declared locally in each branch. onReceiveAdInfo ignores
                    // its status, so the outcome of the show is not tracked.
                    class FluctInterstitialCallback implements FluctInterstitial.FluctInterstitialCallback {

                        public void onReceiveAdInfo(int status) {
                        }

                    }

                    FluctInterstitialCallback mInterstitialCallback = new FluctInterstitialCallback();
                    // A new interstitial is built on every open(), using the application context
                    // rather than the activity.
                    FluctInterstitial mFluctInterstitial = new FluctInterstitial(activity.getApplicationContext(), MEDIAID_TITLE);
                    mFluctInterstitial.setFluctInterstitialCallback( mInterstitialCallback );

                    // The callback is attached before the show request is made.
                    mFluctInterstitial.showIntersitialAd();
                } else if (STR_LOT.equals(sceneName)) {
                    class FluctInterstitialCallback implements FluctInterstitial.FluctInterstitialCallback {

                        public void onReceiveAdInfo(int status) {
                        }

                    }

                    FluctInterstitialCallback mInterstitialCallback = new FluctInterstitialCallback();
                    FluctInterstitial mFluctInterstitial = new FluctInterstitial(activity.getApplicationContext(), MEDIAID_LOT);
                    mFluctInterstitial.setFluctInterstitialCallback( mInterstitialCallback );

                    mFluctInterstitial.showIntersitialAd();
                } else if (STR_NOLIFE.equals(sceneName)) {
                    class FluctInterstitialCallback implements FluctInterstitial.FluctInterstitialCallback {

                        public void onReceiveAdInfo(int status) {
                        }

                    }

                    FluctInterstitialCallback mInterstitialCallback = new FluctInterstitialCallback();
                    FluctInterstitial mFluctInterstitial = new FluctInterstitial(activity.getApplicationContext(), MEDIAID_NOLIFE);
                    mFluctInterstitial.setFluctInterstitialCallback( mInterstitialCallback );

                    mFluctInterstitial.showIntersitialAd();
                } else if (STR_REC.equals(sceneName)) {
                    class FluctInterstitialCallback implements FluctInterstitial.FluctInterstitialCallback {

                        public void onReceiveAdInfo(int status) {
                        }

                    }

                    FluctInterstitialCallback mInterstitialCallback = new FluctInterstitialCallback();
                    FluctInterstitial mFluctInterstitial = new FluctInterstitial(activity.getApplicationContext(), MEDIAID_REC);
                    mFluctInterstitial.setFluctInterstitialCallback( mInterstitialCallback );

                    mFluctInterstitial.showIntersitialAd();
                } else {
                    class FluctInterstitialCallback implements FluctInterstitial.FluctInterstitialCallback {

                        public void onReceiveAdInfo(int status) {
                        }

                    }

                    FluctInterstitialCallback mInterstitialCallback = new FluctInterstitialCallback();
                    FluctInterstitial mFluctInterstitial = new FluctInterstitial(activity.getApplicationContext(), MEDIAID_RESULT);
                    mFluctInterstitial.setFluctInterstitialCallback( mInterstitialCallback );

                    mFluctInterstitial.showIntersitialAd();
                }
            }
        });
    }

    public static void close(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });

    }

    public static void retry(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });

    }

    /**
     * Stores nVal under strKey in the preferences file named after the package. For example, key
     * "count" with value 3 makes that file hold count=3.
     */
    public static void setPreferencesInt( final Context context , final String strKey ,final int nVal ) {
        try {
            // Using the package name as the file name gives one private preferences file per app.
            final String prefFileName = context.getPackageName();
            SharedPreferences prefs = context.getSharedPreferences( prefFileName , Context.MODE_PRIVATE );
            final SharedPreferences.Editor prefEd = prefs.edit();
            prefEd.putInt( strKey , nVal );
            // commit writes synchronously on the calling thread, and its boolean result is not
            // checked.
            prefEd.commit();
        } catch( final Exception e ) {
        }
    }
}
