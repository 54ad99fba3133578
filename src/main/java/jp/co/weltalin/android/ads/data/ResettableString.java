/*
 * A string holder that may be null. It starts null, or with the value given, and reset sets it
 * back to null.
 */
package jp.co.weltalin.android.ads.data;

public class ResettableString {
    private String value;

    public ResettableString() {
        reset();
    }

    public ResettableString(String value) {
        setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void reset() {
        setValue(null);
    }
}
