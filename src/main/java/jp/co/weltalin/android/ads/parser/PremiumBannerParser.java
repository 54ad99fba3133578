/*
 * Converts a JSON array string of premium banners into PremiumBannerData, one per element in
 * order. Each element gives an image URL, a height and a PR flag under image.banner, a link URL
 * from the first entry of link, an impression URL and a status. Unlike the other banner parsers,
 * it reads no HTML and no width.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.PremiumBannerData;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * プレミアムの広告データからPremiumBannerDataオブジェクトを作成するクラス。
 *
 */
public class PremiumBannerParser {

    /**
     *  JSONの広告レスポンスデータから
     *  プレミアム広告データのリストを作成して返すメソッド。
     *
     *  @param adJson  広告のJSONデータ文字列
     *
     *  @return プレミアム広告データのリスト
     */
    public static List<AdViewData> parsePremiumBanners(String adJson)
    throws JSONException {

        List<AdViewData> adDataList = new ArrayList<AdViewData>();
        // Text that is not a JSON array throws JSONException to the caller.
        JSONArray rootArray = new JSONArray(adJson);

        for (int i = 0; i < rootArray.length(); i++) {
            // A non-object element throws and aborts every banner, not just that one.
            PremiumBannerData adData = parsePremiumBanner(rootArray.getJSONObject(i));
            adDataList.add(adData);
        }

        return adDataList;
    }

    private static PremiumBannerData parsePremiumBanner(JSONObject banner)
    throws JSONException {

        YJAdLogger.debug("[ PARSE PREMIUM BANNER DATA ]");

        PremiumBannerData adData = new PremiumBannerData();

        // Parse Image
        JSONObject image = JsonUtil.optJSONObject(banner, "image");
        // Without image.banner, the image URL, height and visibility setters are not called.
        if (image != null) {

            // Parse Banner data
            JSONObject bannerData = JsonUtil.optJSONObject(image, "banner");
            if (bannerData != null) {
                // The image URL is taken from the portrait key.
                String imgUrl = JsonUtil.optString(bannerData, "portrait");
                adData.setImageUrl(imgUrl);
                YJAdLogger.debug("Banner portrait : " + imgUrl);
                int height = JsonUtil.optInt(bannerData, "height");
                adData.setHeight(height);
                YJAdLogger.debug("Banner height : " + height);
                // The pr flag becomes the visibility setting of the data.
                boolean isPR = JsonUtil.optBoolean(bannerData, "pr");
                adData.setVisible(isPR);
                YJAdLogger.debug("Banner pr : " + isPR);
            }
        }

        // Parse link
        JSONArray linkArray = JsonUtil.optJSONArray(banner, "link");
        if (linkArray != null) {
            // Only the first link is used; an empty link array makes getJSONObject(0) throw, which
            // fails the whole list.
            JSONObject link = linkArray.getJSONObject(0);
            String linkUrl = JsonUtil.optString(link, "url");
            adData.setLinkUrl(linkUrl);
            YJAdLogger.debug("Link url : " + linkUrl);
        }

        // Parse imps
        String impsUrl = JsonUtil.optString(banner, "imps_url");
        adData.setImpsUrl(impsUrl);
        YJAdLogger.debug("Imps url : " + impsUrl);

        // Parse status
        String status = JsonUtil.optString(banner, "status");
        adData.setStatus(status);
        YJAdLogger.debug("Status : " + status);

        return adData;
    }
}
