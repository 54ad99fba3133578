/*
 * Parses the native ad JSON in an AdResponse into YJNativeAdData objects, one per array element in
 * order. Each element supplies texts, two optional image variants under image.standard and
 * image.row, and an optional imark block. It also supplies rank, rating, order, impression and
 * landing URLs, a package name and a status. Unlike the banner parsers, this code catches JSON
 * errors and reports them as a null result.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;

import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.request.aag.AdResponse;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * ネイティブ広告のjson解析
 *
 */
public class NativeAdParser {

    /**
     * JSON形式で受け取った広告一覧からYJNativeAdDataオブジェクトを作成する。
     *
     * @return 成功した場合は非nullのYJNativeAdDataのList,失敗時は null
     */
    public static ArrayList<YJNativeAdData> parseNativeAds(AdResponse response) {

        // Created before parsing, so an empty array yields an empty list, which differs from the
        // null returned on error.
        ArrayList<YJNativeAdData> itemList = new ArrayList<YJNativeAdData>();

        try {
            // The JSONArray constructor throws JSONException on text that is not an array, which
            // lands in the catch below.
            JSONArray root = new JSONArray(response.getAdJson());

            for (int i = 0; i < root.length(); i++) {
                JSONObject item = root.getJSONObject(i);
                YJNativeAdData nativeAd = parseNativeAd(item);
                itemList.add(nativeAd);
            }
        } catch (JSONException e) {
            YJAdLogger.warn("Failed to parse JSON");
            YJAdLogger.warn(e.toString());
            // Any JSONException, from the root or from one element, discards ads already parsed:
            // callers get null, never a partial list.
            itemList = null;
        }
        return itemList;
    }

    private static YJNativeAdData parseNativeAd(JSONObject item) throws JSONException {
        YJAdLogger.debug("[ PARSE NATIVE AD DATA ]");

        YJNativeAdData nativeAdData = new YJNativeAdData();

        String title = JsonUtil.optString(item, "title");
        nativeAdData.setTitle(title);
        YJAdLogger.debug("Title : " + title);

        String description = JsonUtil.optString(item, "description");
        nativeAdData.setDescription(description);
        YJAdLogger.debug("Description : " + description);

        String displayUrl = JsonUtil.optString(item, "display_url");
        nativeAdData.setDisplayUrl(displayUrl);
        YJAdLogger.debug("Display url : " + displayUrl);

        // Image
        JSONObject images = JsonUtil.optJSONObject(item, "image");
        // standard and row are read independently; a missing one leaves its URL and size setters
        // uncalled.
        if (images != null) {
        	JSONObject standard = JsonUtil.optJSONObject(images, "standard");
        	if (standard != null) {
				String standardImgUrl = JsonUtil.optString(standard, "url");
				nativeAdData.setStandardImageUrl(standardImgUrl);
				YJAdLogger.debug("Standard img url : " + standardImgUrl);
				
				int standardImgWidth = JsonUtil.optInt(standard, "width");
				nativeAdData.setStandardImageWidth(standardImgWidth);
				YJAdLogger.debug("Standard img width : " + standardImgWidth);
				
				int standardImgHeight = JsonUtil.optInt(standard, "height");
				nativeAdData.setStandardImageHeight(standardImgHeight);
				YJAdLogger.debug("Standard img height : " + standardImgHeight);
        	}
        	
        	JSONObject row = JsonUtil.optJSONObject(images, "row");
        	if (row != null) {
				String rowImgUrl = JsonUtil.optString(row, "url");
				nativeAdData.setRowImageUrl(rowImgUrl);
				YJAdLogger.debug("Row img url : " + rowImgUrl);
				
				int rowImgWidth = JsonUtil.optInt(row, "width");
				nativeAdData.setRowImageWidth(rowImgWidth);
				YJAdLogger.debug("Row img width : " + rowImgWidth);
				
				int rowImgHeight = JsonUtil.optInt(row, "height");
				nativeAdData.setRowImageHeight(rowImgHeight);
				YJAdLogger.debug("Row img height : " + rowImgHeight);
        	}
        }

        //Imark
        JSONObject imark = JsonUtil.optJSONObject(item, "imark");
		// The imark text and opt-out URL are set only when the imark object exists.
		if (imark != null) {
			String imarkText = JsonUtil.optString(imark, "text");
			nativeAdData.setImarkText(imarkText);
			YJAdLogger.debug("Imark text : " + imarkText);
			
			String imarkUrl = JsonUtil.optString(imark, "optout_url");
			nativeAdData.setImarkOptoutUrl(imarkUrl);
			YJAdLogger.debug("Imark optout url : " + imarkUrl);
		}
		
		// Rank
		int rank = JsonUtil.optInt(item, "rank");
		nativeAdData.setRank(rank);
		YJAdLogger.debug("Rank : " + rank);
		
		// Rating
		double rating = JsonUtil.optDouble(item, "app_rating");
		nativeAdData.setAppRating(rating);
		YJAdLogger.debug("Rating : " + rating);
		
		// order is kept apart from rank, while the banner parsers store one of the two as
		// priority.
		int order = JsonUtil.optInt(item, "order");
		nativeAdData.setOrder(order);
		YJAdLogger.debug("Order : " + order);

		// ImpsUrl
		String impsUrl = JsonUtil.optString(item, "imps_url");
		nativeAdData.setImpsUrl(impsUrl);
		YJAdLogger.debug("Imps url : " + impsUrl);

		// LandingPage
		String landingUrl = JsonUtil.optString(item, "lp_url");
		nativeAdData.setLpUrl(landingUrl);
		YJAdLogger.debug("LandingPage url : " + landingUrl);

		// Package Name
		String packageName = JsonUtil.optString(item, "android_package_name");
		nativeAdData.setPackageName(packageName);
		YJAdLogger.debug("Package name : " + packageName);

		// Status
		String status = JsonUtil.optString(item, "status");
		nativeAdData.setStatus(status);
		// Logs what getAdStatus reports after setStatus, not the raw status string read above.
		YJAdLogger.debug("Status : " + nativeAdData.getAdStatus());

        return nativeAdData;
    }
}
