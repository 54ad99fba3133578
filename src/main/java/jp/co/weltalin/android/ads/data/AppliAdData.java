/*
 * One entry parsed from an Appli banner answer: HTML, impression URL, position and status, all
 * null until set. AppliBannerMapFactory builds a layout only when the status is "isad" and the
 * HTML is not empty. It sends an impression beacon whenever impsUrl is not null.
 */
package jp.co.weltalin.android.ads.data;

public class AppliAdData {

    private String html = null;
    private String impsUrl = null;
    private String position = null;
    private String status = null;
    
    public AppliAdData() {}

    
    public String getHtml() {
        return html;
    }

    
    public void setHtml(String html) {
        this.html = html;
    }

    
    public String getImpsUrl() {
        return impsUrl;
    }

    
    public void setImpsUrl(String impsUrl) {
        this.impsUrl = impsUrl;
    }

    
    public String getPosition() {
        return position;
    }

    
    public void setPosition(String position) {
        this.position = position;
    }


    public String getStatus() {
        return status;
    }


    public void setStatus(String status) {
        this.status = status;
    }
    
}
