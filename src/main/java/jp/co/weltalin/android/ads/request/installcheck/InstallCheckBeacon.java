package jp.co.weltalin.android.ads.request.installcheck;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import jp.co.weltalin.android.ads.request.imps.ImpsBeacon;

/**
 * インストール済みアプリのパッケージ名を通知するビーコン。
 */
public class InstallCheckBeacon {

    /**
     * GETs url with the installed packages as "pkgs=a,b", on a worker thread like ImpsBeacon.
     */
    public static void sendBeacon(Context context, String url, List<String> packageNames) {
        // Example: [a, b] adds pkgs=a%2Cb, since the comma is encoded. An empty list still sends
        // pkgs with an empty value.
        String beaconUrl = Uri.parse(url).buildUpon()
                .appendQueryParameter("pkgs", TextUtils.join(",", packageNames)).build().toString();
        // No cookies are sent with this beacon.
        ImpsBeacon.sendBeacon(context, beaconUrl, null);
    }
}
