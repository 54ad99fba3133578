/*
 * Answers install questions through PackageManager.getPackageInfo, where NameNotFoundException
 * means not installed. filterInstalled keeps installed names, while selectNotInstalledAd and
 * filterUninstalledAds keep ads whose app is missing. An ad with a null or empty package name
 * therefore always counts as not installed.
 */
package jp.co.weltalin.android.ads.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.data.YJNativeAdData;

/**
 * 端末にインストール済みのアプリを判定するクラス。
 */
public class InstalledAppChecker {

    /**
     * Returns the installed subset of packageNames.
     */
    public static List<String> filterInstalled(Context context, List<String> packageNames) {
        List<String> installed = new ArrayList<String>();
        // The input's order and duplicates are kept.
        for (String packageName : packageNames) {
            if (isInstalled(context, packageName)) {
                installed.add(packageName);
            }
        }
        return installed;
    }

    /**
     * The first ad, in list order, whose package is not installed, or null.
     */
    public static AppliBannerData selectNotInstalledAd(Context context, List<AppliBannerData> ads) {
        for (AppliBannerData ad : ads) {
            // Example: ads for packages A (installed), "" and B return the ad with "", because an
            // empty name counts as not installed.
            if (!isInstalled(context, ad.getPackageName())) {
                return ad;
            }
        }
        return null;
    }

    /**
     * A new, mutable list of the ads whose app is not installed.
     */
    public static List<YJNativeAdData> filterUninstalledAds(Context context, List<YJNativeAdData> ads) {
        List<YJNativeAdData> notInstalled = new ArrayList<YJNativeAdData>();
        for (YJNativeAdData ad : ads) {
            if (!isInstalled(context, ad.getPackageName())) {
                notInstalled.add(ad);
            }
        }
        return notInstalled;
    }

    private static boolean isInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters. On newer
            // Android versions, packages hidden by package-visibility rules also throw and count
            // as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
