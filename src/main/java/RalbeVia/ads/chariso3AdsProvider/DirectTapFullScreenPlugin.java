/*
 * Shows a DirectTap full-screen ad through three static calls. add() starts the SDK with the
 * application code and test flag, open() builds a listener and shows the full-screen ad, and
 * close() dismisses it. Each call posts its SDK work through runOnUiThread, so callers need not be
 * on the UI thread. The listener owns a non-cancelable spinner dialog. It appears while the SDK
 * reports waiting and is removed once the ad shows or cannot be shown.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.directtap.DirectTap;
import com.directtap.DirectTapListener;

public class DirectTapFullScreenPlugin {
    private static final String DIRECTTOP_APPLICATION_CODE = "YOUR_APPLICATION_CODE";
    private static final boolean DIRECTTOP_TEST_MODE = false;
    private static int DIRECTTOP_ICON_SIZE=60;

    public static void add(final Activity activity, String sceneName) {

        Log.d("DirectTapFullScreenPlugin add sceneName = ", sceneName);

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // Add app parameter
                (new DirectTap.Starter(activity, DIRECTTOP_APPLICATION_CODE))
                    .setFullScreenOrientation(3)
                    .setTestMode(DIRECTTOP_TEST_MODE)
                    .start();
            }
        });

    }

    public static void open(final Activity activity, String sceneName) {

        Log.d("DirectTapFullScreenPlugin open sceneName = ", sceneName);

        activity.runOnUiThread(new Runnable() {
            public void run() {


                // Set DirectTapLister
                DirectTapListener dtl = new DirectTapListener() {
                    // Each open() builds a fresh listener, so this dialog belongs to a single show
                    // request.
                    private ProgressDialog progressDialog = null;

                    @Override
                    public void onStartWaiting(Activity activity) {
                        // A new dialog is made only when none exists or the last one is hidden, so
                        // repeated waiting callbacks show at most one spinner from this listener.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage("Loading...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }

                    @Override
                    public void onShow(Activity activity) {
                        Log.d("DirectTapFullScreenPlugin onShow ", "onShow");
                        // Dismisses the spinner once the ad is on screen. The guard skips the call
                        // when no wait was ever started.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDismiss(Activity activity, int cause) {
                        // Every cause returns without further action, and the spinner is not
                        // touched here.
                        switch (cause) {
                            default:
                                return;
                        }
                    }

                    @Override
                    public boolean onShowNotPossible(Activity activity, int cause) {
                        // The spinner is closed first because it was made non-cancelable, and the
                        // user could not remove it after a failed show.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        String causeStr;
                        // Maps the SDK cause code to a log message. For example, 3 logs "Not yet
                        // fully loaded", and 7 falls through to "Cause unknown (7)".
                        if (cause == 1) {
                            causeStr = "UI changed";
                        } else if (cause == 0) {
                            causeStr = "No application to display";
                        } else if (cause == 2) {
                            causeStr = "All applications to display are installed on this device";
                        } else if (cause == 3) {
                            causeStr = "Not yet fully loaded";
                        } else {
                            causeStr = "Cause unknown (" + cause + ")";
                        }

                        Log.d("DirectTapFullScreenPlugin onShowNotPossible ", causeStr);

                        // Returns false for every cause.
                        return false;
                    }
                  };

                // setNoWait(true) is set on the show request, and the listener above receives its
                // waiting, show and failure callbacks.
                new DirectTap.FullScreen(activity)
                    .setNoWait(true)
                    .setDirectTapListener(dtl)
                    .show();

            }
        });

    }

    public static void close(final Activity activity, String sceneName) {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                System.out.println("DirectTap.FullScreen.dismiss");
                // フルスクリーン広告を消去
                DirectTap.FullScreen.dismiss();

            }
        });
    }
}
