/*
 * Converts a JSON array string of YDN banners into YdnBannerData, one per element in order: HTML,
 * an optional width and height under image.banner, a rank and a status. WebAdViewFactory later
 * renders these, showing only those whose status is isad and sizing them from the width and
 * height.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.YdnBannerData;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * YDN広告のバナー画像データからYdnBannerDataオブジェクトを作成するクラス。
 *
 */
public class YdnBannerParser {

    /**
     *  JSONの広告レスポンスデータからYDN広告データのリストを作成して返すメソッド。
     *
     *  @param adJson  広告のJSONデータ文字列
     *
     *  @return 生成したYDN広告データのリスト
     */
    public static List<AdViewData> parseYdnBanners(String adJson)
    throws JSONException {

        // Text that is not a JSON array throws JSONException to the caller.
        JSONArray rootArray = new JSONArray(adJson);
        List<AdViewData> adDataList = new ArrayList<AdViewData>();

        for (int i = 0; i < rootArray.length(); i++) {
            // A non-object element throws, so no list is returned for that response.
            YdnBannerData adData = parseYdnBanner(rootArray.getJSONObject(i));
            adDataList.add(adData);
        }
        return adDataList;
    }

    private static YdnBannerData parseYdnBanner(JSONObject banner)
    throws JSONException {

        YJAdLogger.debug("[ PARSE YDN BANNER DATA ]");

        YdnBannerData adData = new YdnBannerData();

        // Parse AD html
        String adhtml = JsonUtil.optString(banner, "adhtml");
        adData.setHtml(adhtml);
        YJAdLogger.debug("AD html : " + adhtml);

        // Parse image
        JSONObject image = JsonUtil.optJSONObject(banner, "image");
        if (image != null) {

            // Parse banner
            JSONObject bannerData = JsonUtil.optJSONObject(image, "banner");
            // A missing size leaves setWidth and setHeight uncalled. WebAdViewFactory replaces any
            // negative width with full width and any negative height with 50dp.
            if (bannerData != null) {
                int width = JsonUtil.optInt(bannerData, "width");
                adData.setWidth(width);
                YJAdLogger.debug("Banner width : " + width);
                int height = JsonUtil.optInt(bannerData, "height");
                adData.setHeight(height);
                YJAdLogger.debug("Banner height : " + height);
            }
        }

        // Parse rank
        int priority = JsonUtil.optInt(banner, "rank");
        adData.setPriority(priority);
        YJAdLogger.debug("Rank : " + priority);

        // Parse status
        String status = JsonUtil.optString(banner, "status");
        adData.setStatus(status);
        YJAdLogger.debug("Status : " + status);

        return adData;
    }
}
