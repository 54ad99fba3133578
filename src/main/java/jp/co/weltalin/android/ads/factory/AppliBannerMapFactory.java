/*
 * Turns one ad answer into a map from key to banner layout and fires an impression beacon for each
 * entry that has an impression URL. EmgDataParser parses the answer. A JSONException makes
 * createLayouts return null, while a null parse result gives an empty map. Entries with status
 * "isad" get a layout from AppliBannerLayoutFactory, which may itself be null. All other entries
 * are kept under their key with a null value.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.data.AppliAdData;
import jp.co.weltalin.android.ads.parser.EmgDataParser;
import jp.co.weltalin.android.ads.request.aag.AdResponse;
import jp.co.weltalin.android.ads.request.imps.ImpsBeacon;
import jp.co.weltalin.android.ads.request.imps.ImpsCookieBuilder;
import jp.co.weltalin.android.ads.util.YJAdLogger;

import org.json.JSONException;

public class AppliBannerMapFactory {
    
    private Context context = null;
    private AdResponse response = null;
    /**
     * Passed unchanged to every AppliBannerLayoutFactory this class creates, so all layouts share
     * one click intent and extra name.
     */
    protected Intent intent = null;
    protected String extraName = null;

    public AppliBannerMapFactory(Context context, AdResponse response, Intent intent, String extraName ) {
        this.context = context;
        this.response = response;
        this.intent = intent;
        this.extraName = extraName;
        
    }

    public Map<String, FrameLayout> createLayouts() {
        Map<String, FrameLayout> displayLayouts = null;
        Map<String, AppliAdData> displayDatas = null;
        
        try {
            displayDatas = EmgDataParser.parseEmgData(this.response);
        } catch (JSONException e) {
            YJAdLogger.error("Failed to parse Appli banner JSON : " + e);
            return null;
        }
        
        displayLayouts = new HashMap<String, FrameLayout>();
        // The parser gives null for an answer with no entries: no layouts then.
        if (displayDatas == null) {
            return displayLayouts;
        }
        
        for(Map.Entry<String, AppliAdData> data : displayDatas.entrySet()) {
            AppliAdData adData = data.getValue();
            FrameLayout displayData = null;
            
            // equals is called on the status directly, so each parsed entry must carry a status.
            if (adData.getStatus().equals("isad") ) {
                AppliBannerLayoutFactory factory = new AppliBannerLayoutFactory(this.context, adData, this.intent, this.extraName);
                displayData = factory.createLayout();
                displayLayouts.put(data.getKey(), displayData);
            } else {
                // The key stays in the map with a null value, so containsKey is true for it while
                // get returns null.
                displayLayouts.put(data.getKey(), null);
            }
            
            // The beacon fires for every entry with an impression URL, ad or not, while the map is
            // being built and before any layout reaches the caller.
            if (adData.getImpsUrl() != null) {
                final String bCookie2 = response.getBc2Data();
                final String yAdSys = response.getYc();
                final String testMode = response.getTc();
                
                // The bc2, yc and tc values come from the same response for every entry, and a
                // fresh cookie map is built for each beacon.
                HashMap<String, String> cookieData = new ImpsCookieBuilder(bCookie2, yAdSys, testMode).getCookieMap();
                ImpsBeacon.sendBeacon(this.context, adData.getImpsUrl(), cookieData );
            }
        }
        
        return displayLayouts;
    }

}
