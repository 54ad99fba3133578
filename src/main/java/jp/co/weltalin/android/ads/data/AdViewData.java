/*
 * Base for the banner data classes, holding an ad ID and a status string, both null until set.
 * AppliBannerFactory, AppliListBannerFactory and PremiumBannerFactory build a view only when the
 * status is "isad".
 */
package jp.co.weltalin.android.ads.data;

public class AdViewData {
    private String adId = null;
    private String status = null;
    
    public AdViewData() {}

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
