/*
 * Premium banner data: image URL, height in dp, visibility and link URL. PremiumBannerFactory
 * shows the image only when the status is "isad" and imageUrl is not null. It sizes the view to
 * the full width and this height, and opens linkUrl when the view is touched.
 */
package jp.co.weltalin.android.ads.data;

public class PremiumBannerData extends AdViewData {
    private String imageUrl = null;
    /**
     * -1 leaves the height unset, and PremiumBannerFactory then draws the banner 50 dp tall.
     */
    private int height = -1;
    private boolean visible = false;
    private String linkUrl = null;
    
    public PremiumBannerData() {}

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    // The impression address is kept as the ad ID, which BaseAdView sends its impression to.
    public void setImpsUrl(String impsUrl) {
        setAdId(impsUrl);
    }
    
}
