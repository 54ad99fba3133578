/*
 * Collects app package names from parsed ad data. From a list of banner data only the
 * AppliBannerData entries count, from native ads every entry counts, and from one list-banner ad
 * its stored list is returned unfiltered. The two list-building methods drop null or empty names
 * through add.
 */
package jp.co.weltalin.android.ads.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.data.AppliListBannerData;
import jp.co.weltalin.android.ads.data.YJNativeAdData;

/**
 * Package names of the ads, read from the fields the parsers store them in.
 */
public class AdDataUtil {

    /**
     * appli_banner: the ads' android_package_name. Empty names are dropped.
     */
    public static List<String> extractAppliBannerPackageNames(List<AdViewData> adViewDataList) {
        List<String> packageNames = new ArrayList<String>();
        for (AdViewData data : adViewDataList) {
            // Other AdViewData subclasses in the list are skipped without error.
            if (data instanceof AppliBannerData) {
                add(packageNames, ((AppliBannerData) data).getPackageName());
            }
        }
        return packageNames;
    }

    /**
     * appli_list_banner: the ad's package names, which may be null.
     */
    public static List<String> extractAppliListBannerPackageNames(AdViewData adViewData) {
        // Any other ad type, and a null argument, give null rather than an empty list, so callers
        // must check for it.
        return (adViewData instanceof AppliListBannerData) ? ((AppliListBannerData) adViewData).getPackageNames() : null;
    }

    /**
     * Returns a new list, empty when the input is empty, with null or empty names left out.
     */
    public static List<String> extractPackageNames(List<YJNativeAdData> nativeAds) {
        List<String> packageNames = new ArrayList<String>();
        for (YJNativeAdData data : nativeAds) {
            add(packageNames, data.getPackageName());
        }
        return packageNames;
    }

    private static void add(List<String> packageNames, String packageName) {
        // TextUtils.isEmpty covers both null and "".
        if (!TextUtils.isEmpty(packageName)) {
            packageNames.add(packageName);
        }
    }
}
