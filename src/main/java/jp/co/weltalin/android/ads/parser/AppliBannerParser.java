/*
 * Converts a JSON array string of app banners into a list of AppliBannerData, one per element in
 * array order. Each element is read for HTML, an optional banner width and height under
 * image.banner, an order value stored as priority, a single Android package name and a status.
 * Optional keys go through JsonUtil, so their absence does not stop the parse.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * アプリバナーの広告データからAppliBannerDataオブジェクトを作成するクラス。
 *
 */
public class AppliBannerParser {

    /**
     *  JSONの広告レスポンスデータから
     *  アプリバナー広告データのリストを作成して返すメソッド。
     *
     *  @param adJson  広告のJSONデータ文字列
     *
     *  @return アプリバナー広告データのリスト
     */
    public static List<AdViewData> parseAppliBanners(String adJson)
    throws JSONException {

        List<AdViewData> adDataList = new ArrayList<AdViewData>();
        // Throws JSONException when the text is not a JSON array; nothing is returned then.
        JSONArray rootArray = new JSONArray(adJson);

        for (int i = 0; i < rootArray.length(); i++) {
            // getJSONObject throws on an element that is not an object, aborting the whole list
            // rather than skipping that entry.
            AppliBannerData adData = parseAppliBanner(rootArray.getJSONObject(i));
            adDataList.add(adData);
        }
        return adDataList;
    }

    private static AppliBannerData parseAppliBanner(JSONObject banner)
    throws JSONException {

        YJAdLogger.debug("[ PARSE APPLI BANNER DATA ]");

        AppliBannerData adData = new AppliBannerData();

        // Parse AD html
        String adhtml = JsonUtil.optString(banner, "adhtml");
        adData.setHtml(adhtml);
        YJAdLogger.debug("AD html : " + adhtml);

        // Parse Image
        JSONObject image = JsonUtil.optJSONObject(banner, "image");
        // Without image or image.banner, setWidth and setHeight are never called, so the size
        // stays whatever AppliBannerData starts with.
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

        // Parse packageName
        String packageName = JsonUtil.optString(banner, "android_package_name");
        adData.setPackageName(packageName);
        YJAdLogger.debug("Package name : " + packageName);

        // Parse status
        String status = JsonUtil.optString(banner, "status");
        adData.setStatus(status);
        YJAdLogger.debug("Status : " + status);

        return adData;
    }
}
