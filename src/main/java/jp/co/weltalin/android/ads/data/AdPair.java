/*
 * Holds one mutable pair of strings. The no-argument constructor leaves both null, the
 * two-argument one sets both through update, and update is the only public way to change them
 * later.
 */
package jp.co.weltalin.android.ads.data;

public class AdPair {
    private String key;
    private String value;

    public AdPair() {
        clear();
    }

    public AdPair(String key, String value) {
        update(key, value);
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void update(String key, String value) {
        setKey(key);
        setValue(value);
    }

    private void setKey(String key) {
        this.key = key;
    }

    private void setValue(String value) {
        this.value = value;
    }

    private void clear() {
        setKey(null);
        setValue(null);
    }
}
