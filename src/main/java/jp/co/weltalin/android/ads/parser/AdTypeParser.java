/*
 * Picks the parser for an ad type string and returns its list of AdViewData. Null or unrecognised
 * types are logged and give null, while a JSONException from the chosen parser passes through to
 * the caller.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.List;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONException;

/**
 * 広告タイプごとのパース処理を決定するクラス。
 *
 */
public class AdTypeParser {

    /**
     *  広告タイプ毎にパース処理を決定して、JsonStringからAdViewDataのListを作るメソッド。
     *
     *  @param adJson  パース対象Json文字列
     *  @param adType  広告タイプ
     *
     *  @return 生成したAdViewDataのList
     */
    public static List<AdViewData> parseAds(String adJson, String adType)
    throws JSONException {

        // Stays null for a null or unknown type, so callers must handle null apart from an empty
        // list.
        List<AdViewData> adViewDataList = null;

        // Null is checked first, since the equals calls below would throw on it.
        if (adType == null) {
            YJAdLogger.warn("AdType is null");
        } else if (adType.equals("premium_banner")) {
            adViewDataList = PremiumBannerParser.parsePremiumBanners(adJson);
        } else if (adType.equals("ydn_banner")) {
            adViewDataList = YdnBannerParser.parseYdnBanners(adJson);
        } else if (adType.equals("appli_banner")) {
            adViewDataList = AppliBannerParser.parseAppliBanners(adJson);
        } else if (adType.equals("appli_list_banner")) {
            adViewDataList = AppliListBannerParser.parseAppliListBanners(adJson);
        } else {
            YJAdLogger.warn("Invalid AdType : " + adType);
        }

        return adViewDataList;
    }
}
