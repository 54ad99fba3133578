/*
 * App banner data: HTML, a size in dp and a priority, each -1 or null until set, plus the ad ID
 * and status from AdViewData. AppliBannerFactory multiplies a width or height of zero or more by
 * the screen density.
 */
package jp.co.weltalin.android.ads.data;

public class AppliBannerData extends AdViewData {
    private String html = null;
    /**
     * -1 marks the size as unset. AppliBannerFactory treats any negative height as 50 dp and any
     * negative width as filling the parent.
     */
    private int height = -1;
    private int width = -1;
    private int priority = -1;
    private String packageName = null;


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


    public String getPackageName() {
        return packageName;
    }


    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    

}
