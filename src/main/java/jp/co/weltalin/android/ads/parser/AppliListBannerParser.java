/*
 * Converts a JSON array string of app list banners into AppliListBannerData, one per element.
 * Fields match the single app banner format, except that android_package_name is an array of
 * objects whose package_name values are collected into a list. Any element or package entry of the
 * wrong shape throws JSONException, and no list is returned.
 */
package jp.co.weltalin.android.ads.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.AppliListBannerData;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppliListBannerParser {

    /**
     *  JSONの広告レスポンスデータから
     *  アプリリストバナー広告データのリストを作成して返すメソッド。
     *
     *  @param adJson  広告のJSONデータ文字列
     *
     *  @return アプリリストバナー広告データのリスト
     */
    public static List<AdViewData> parseAppliListBanners(String adJson)
    throws JSONException {

        List<AdViewData> adDataList = new ArrayList<AdViewData>();
        JSONArray rootArray = new JSONArray(adJson);

        for (int i = 0; i < rootArray.length(); i++) {
            // One malformed element aborts the whole call; entries are not skipped.
            AppliListBannerData adData = parseAppliListBanner(rootArray.getJSONObject(i));
            adDataList.add(adData);
        }
        return adDataList;
    }

    private static AppliListBannerData parseAppliListBanner(JSONObject banner)
    throws JSONException {

        YJAdLogger.debug("[ PARSE APPLI LIST BANNER DATA ]");

        AppliListBannerData adData = new AppliListBannerData();

        // Parse AD html
        String adhtml = JsonUtil.optString(banner, "adhtml");
        adData.setHtml(adhtml);
        YJAdLogger.debug("AD html : " + adhtml);

        // Parse Image
        JSONObject image = JsonUtil.optJSONObject(banner, "image");
        if (image != null) {

            // Parse Banner data
            JSONObject bannerData = JsonUtil.optJSONObject(image, "banner");
            if (bannerData != null) {
                int width = JsonUtil.optInt(bannerData, "width");
                adData.setWidth(width);
                YJAdLogger.debug("Banner width : " + width);
                int height = JsonUtil.optInt(bannerData, "height");
                adData.setHeight(height);
                YJAdLogger.debug("Banner height : " + height);
            }
        }

        // Parse order
        int priority = JsonUtil.optInt(banner, "order");
        adData.setPriority(priority);
        YJAdLogger.debug("Order : " + priority);

        // Parse packageNames
        JSONArray packageArray = JsonUtil.optJSONArray(banner, "android_package_name");
        if (packageArray != null) {
            List<String> packageNames = new ArrayList<String>();
            for (int i = 0; i < packageArray.length(); i++) {
                JSONObject item = packageArray.getJSONObject(i);
                // getString, unlike the opt helpers, throws when package_name is absent, so one
                // bad entry fails the parse of every banner.
                String name = item.getString("package_name");
                // Empty names are dropped: entries with package_name "a" and "" give the list [a].
                if (!TextUtils.isEmpty(name)) {
                    packageNames.add(name);
                }
            }
            // An array holding only empty names still sets an empty list, unlike a missing key.
            adData.setPackageNames(packageNames);
            YJAdLogger.debug("Package name : " + packageNames.toString());
        }

        // Parse status
        String status = JsonUtil.optString(banner, "status");
        adData.setStatus(status);
        YJAdLogger.debug("Status : " + status);

        return adData;
    }
}
