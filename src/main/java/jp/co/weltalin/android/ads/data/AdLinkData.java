package jp.co.weltalin.android.ads.data;

/**
 * Three URL slots, all null until set. This class only holds them and chooses none of them.
 */
public class AdLinkData {
    
    private String primaryUrl = null;
    private String secondaryUrl = null;
    private String fallbackUrl = null;

    public String getPrimaryUrl() {
        return this.primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getSecondaryUrl() {
        return this.secondaryUrl;
    }

    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    public String getFallbackUrl() {
        return this.fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

}
