package jp.co.weltalin.android.ads.request.aag;

import jp.co.weltalin.android.ads.util.JsonUtil;

import org.json.JSONObject;

/**
 * One ad response: {"ad_type", "ads":[...], "install_check_url", "bc2", "yc", "tc"}. getAdJson is
 * the "ads" array as a string, which every parser reads with new JSONArray.
 */
public class AdResponse {

    /**
     * Set once in the constructor. Any string may be null.
     */
    private String adType;
    private String adJson;
    private String installCheckUrl;
    private String bc2Data;
    private String yc;
    private String tc;

    public AdResponse(JSONObject json) {
        // null when the key is missing or JSON null, never "null".
        adType = JsonUtil.optString(json, "ad_type");
        // A missing array gives "null", which the parsers reject as a JSONException.
        adJson = String.valueOf(JsonUtil.optJSONArray(json, "ads"));
        installCheckUrl = JsonUtil.optString(json, "install_check_url");
        bc2Data = JsonUtil.optString(json, "bc2");
        yc = JsonUtil.optString(json, "yc");
        tc = JsonUtil.optString(json, "tc");
    }

    public String getAdType() {
        return adType;
    }

    public String getAdJson() {
        return adJson;
    }

    public String getInstallCheckUrl() {
        return installCheckUrl;
    }

    public String getBc2Data() {
        return bc2Data;
    }

    public String getYc() {
        return yc;
    }

    public String getTc() {
        return tc;
    }
}
