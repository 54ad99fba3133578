/*
 * Holds the URL and pixel size of one native ad image, with width and height at -1 until set.
 * YJNativeAdData owns two of these and forwards its image getters and setters to them.
 */
package jp.co.weltalin.android.ads.data;

public class NativeImageData {

    private String url = null;
    private int width = -1;
    private int height = -1;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }
    
    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

}
