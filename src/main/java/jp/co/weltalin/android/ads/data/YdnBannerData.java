/*
 * YDN banner data: HTML plus width, height and priority, each int -1 until set, with the ad ID and
 * status from AdViewData. AdViewFactory hands it to WebAdViewFactory for the "ydn_banner" type.
 */
package jp.co.weltalin.android.ads.data;

public class YdnBannerData extends AdViewData {
    private String html = null;
    private int height = -1;
    private int width = -1;
    private int priority = -1;

    
    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public int getPriority() {
        return priority;
    }
}
