package jp.co.weltalin.android.ads.request.imps;

import java.util.HashMap;

/**
 * Cookies for the impression beacon from the response's bc2 (B cookie), yc (ad system) and tc
 * (test mode) values. Null values stay in the map; ImpsBeacon leaves them out of the header.
 */
public class ImpsCookieBuilder {

    /**
     * Always holds the three keys. getCookieMap returns this map itself, so the caller's changes
     * show here.
     */
    private HashMap<String, String> cookieMap = new HashMap<String, String>();

    public ImpsCookieBuilder(String bCookie2, String yAdSys, String testMode) {
        cookieMap.put("bc2", bCookie2);
        cookieMap.put("yc", yAdSys);
        cookieMap.put("tc", testMode);
    }

    public HashMap<String, String> getCookieMap() {
        return cookieMap;
    }
}
