/*
 * Parses the emergency ad JSON in an AdResponse into AppliAdData objects keyed by their position
 * string. Each object carries HTML, an impression URL, a position and a status.
 */
package jp.co.weltalin.android.ads.parser;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.data.AppliAdData;
import jp.co.weltalin.android.ads.request.aag.AdResponse;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EmergencyDataのjson解析
 *
 */
public class EmgDataParser {

	/**
	 * JSON形式のEmergencyData一覧から AppliAdDataの作成・保持を行う。
	 *
	 * @return EmergencyDataが1件以上の場合はpositionをキーとするMap、0件の場合はnull
	 */
	public static Map<String, AppliAdData> parseEmgData(AdResponse response) throws JSONException {

		String adJson = response.getAdJson();
		
		// Null or empty JSON throws instead of reaching the JSONArray constructor.
		if (TextUtils.isEmpty(adJson)) {
			throw new JSONException("AD JSON is null");
		}

		// Text that is not a JSON array throws JSONException to the caller.
		JSONArray rootArray = new JSONArray(adJson);
		Map<String, AppliAdData> emgDataMap = null;

		// Convert each Element to EmergencyData
		if (0 != rootArray.length()) {
			emgDataMap = new HashMap<String, AppliAdData>();
			for (int i = 0; i < rootArray.length(); i++) {
				AppliAdData emgData = parseEmg(rootArray.getJSONObject(i));
				// Entries sharing a position overwrite each other: with two entries whose position
				// is top, only the later one remains.
				emgDataMap.put(emgData.getPosition(), emgData);
			}
		}
		return emgDataMap;
	}

	private static AppliAdData parseEmg(JSONObject emg) throws JSONException {

		YJAdLogger.debug("[ PARSE EMG DATA ]");

		// parse each param
		String adhtml = JsonUtil.optString(emg, "adhtml");
		YJAdLogger.debug("AD Html : " + adhtml);

		String impsUrl = JsonUtil.optString(emg, "imps_url");
		YJAdLogger.debug("Imps url : " + impsUrl);

		String position = JsonUtil.optString(emg, "position");
		YJAdLogger.debug("Position : " + position);

		String status = JsonUtil.optString(emg, "status");
		YJAdLogger.debug("Status : " + status);

		AppliAdData item = new AppliAdData();
		item.setHtml(adhtml);
		item.setImpsUrl(impsUrl);
		item.setPosition(position);
		item.setStatus(status);
		return item;
	}
}
