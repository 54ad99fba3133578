/*
 * Holds one native ad: title, description, display and landing URLs, two images, an information
 * mark, rank, rating, order, impression URL, package name and status. Image URL and size calls are
 * forwarded to two NativeImageData holders that are created with the instance and never replaced.
 * The information mark bitmap is decoded through EmbeddedImage in the constructor, and
 * setImarkImage can swap it. The status is written with setStatus and read with getAdStatus.
 */
package jp.co.weltalin.android.ads.data;

import android.graphics.Bitmap;

import jp.co.weltalin.android.ads.factory.EmbeddedImage;

public class YJNativeAdData {
    private String title = null;
    private String description = null;
    private String displayUrl = null;
    /**
     * Created here and never reassigned, so the standard-image getters and setters always reach a
     * holder. Its width and height read -1 until they are set.
     */
    private NativeImageData standardImage = new NativeImageData();
    /**
     * Same as the standard image: it always exists, and its size reads -1 until set.
     */
    private NativeImageData rowImage = new NativeImageData();
    /**
     * The null default is replaced at once by the constructor with the bitmap from
     * EmbeddedImage.decodeBitmap.
     */
    private Bitmap imarkImage = null;
    private String imarkText = null;
    private String imarkOptoutUrl = null;
    /**
     * -1 until the rank is set.
     */
    private int rank = -1;
    /**
     * NaN marks an unset rating. Test it with Double.isNaN, because NaN compares unequal to every
     * value, itself included.
     */
    private double appRating = Double.NaN;
    /**
     * -1 until the order is set.
     */
    private int order = -1;
    private String impsUrl = null;
    private String lpUrl = null;
    private String packageName = null;
    private String adStatus = null;

    /**
     * Calls EmbeddedImage.decodeBitmap once for each new instance. A caller that needs a different
     * mark replaces it afterwards with setImarkImage.
     */
    public YJNativeAdData() {
        this.imarkImage = EmbeddedImage.decodeBitmap();
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStandardImageUrl() {
        return this.standardImage.getUrl();
    }

    public void setStandardImageUrl(String standardImageUrl) {
        this.standardImage.setUrl(standardImageUrl);
    }

    public int getStandardImageWidth() {
        return this.standardImage.getWidth();
    }

    public void setStandardImageWidth(int width) {
        this.standardImage.setWidth(width);
    }

    public int getStandardImageHeight() {
        return this.standardImage.getHeight();
    }

    public void setStandardImageHeight(int height) {
        this.standardImage.setHeight(height);
    }

    public String getRowImageUrl() {
        return this.rowImage.getUrl();
    }

    public void setRowImageUrl(String rowImageUrl) {
        this.rowImage.setUrl(rowImageUrl);
    }

    public int getRowImageWidth() {
        return this.rowImage.getWidth();
    }

    public void setRowImageWidth(int width) {
        this.rowImage.setWidth(width);
    }

    public int getRowImageHeight() {
        return this.rowImage.getHeight();
    }

    public void setRowImageHeight(int height) {
        this.rowImage.setHeight(height);
    }

    public Bitmap getImarkImage() {
        return this.imarkImage;
    }

    public void setImarkImage(Bitmap imarkImage){
        this.imarkImage = imarkImage;
    }

    public String getImarkText() {
        return this.imarkText;
    }

    public void setImarkText(String imarkText) {
        this.imarkText = imarkText;
    }

    public String getImarkOptoutUrl() {
        return this.imarkOptoutUrl;
    }

    public void setImarkOptoutUrl(String imarkOptoutUrl) {
        this.imarkOptoutUrl = imarkOptoutUrl;
    }

    public int getRank() {
        return this.rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public double getAppRating() {
        return this.appRating;
    }

    /**
     * Passing Double.NaN returns the rating to its unset state.
     */
    public void setAppRating(double appRating) {
        this.appRating = appRating;
    }

    public String getDisplayUrl() {
        return this.displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getImpsUrl() {
        return this.impsUrl;
    }

    public void setImpsUrl(String impsUrl) {
        this.impsUrl = impsUrl;
    }

    public String getLpUrl() {
        return this.lpUrl;
    }

    public void setLpUrl(String lpUrl) {
        this.lpUrl = lpUrl;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAdStatus() {
        return this.adStatus;
    }

    /**
     * Writes adStatus, which getAdStatus reads. Keep the two names paired when changing either
     * one.
     */
    public void setStatus(String adStatus) {
        this.adStatus = adStatus;
    }

}
