package jp.co.weltalin.android.ads.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * SDKのアプリ内ブラウザ(YJAdSdkBrowserActivity)を起動するクラス。
 */
public class BrowserLauncher {

    /**
     * Opens url in YJAdSdkBrowserActivity with the B cookie as an extra. Throws
     * ActivityNotFoundException when the app does not declare that activity; callers then open the
     * URL through ACTION_VIEW.
     */
    public static void openBrowser(Context context, String url, String bCookie) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An explicit component means no chooser appears, and a missing declaration throws instead
        // of opening another browser.
        intent.setClassName(context, "jp.co.weltalin.android.ads.YJAdSdkBrowserActivity");
        intent.putExtra("bcookie", bCookie);
        // NEW_TASK lets a context that is not an activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
