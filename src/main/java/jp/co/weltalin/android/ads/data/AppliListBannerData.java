package jp.co.weltalin.android.ads.data;

import java.util.List;

/**
 * List banner HTML with size, priority and package names; packageNames stays null until set. A
 * negative width fills the parent and a negative height becomes 50 dp.
 */
public class AppliListBannerData extends AdViewData {
    private String html = null;
    private int height = -1;
    private int width = -1;
    private int priority = -1;
    private List<String> packageNames = null;

    public AppliListBannerData() {}

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    public void setPackageNames(List<String> packageNames) {
        this.packageNames = packageNames;
    }

}
