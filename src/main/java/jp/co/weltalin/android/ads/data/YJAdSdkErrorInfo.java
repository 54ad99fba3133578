/*
 * A pair of error code and message. The only constructor sets both, so the -1 and null field
 * defaults are never seen. The setters can change either value afterwards.
 */
package jp.co.weltalin.android.ads.data;

public class YJAdSdkErrorInfo {
    private int code = -1;
    private String message = null;

    public YJAdSdkErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
