package jp.co.weltalin.android.ads.util;

/**
 * ログ出力用に文字列をマスクするクラス。
 */
public class StringMasker {

    /**
     * Replaces every character from fromIndex on with '*'. Null or shorter values are returned
     * as they are.
     */
    public static String maskFrom(String value, int fromIndex) {
        if (value == null || value.length() <= fromIndex) {
            return value;
        }
        // Example: maskFrom("abcdef", 2) gives "ab****". fromIndex 0 masks every character.
        return value.substring(0, fromIndex) + value.substring(fromIndex).replaceAll(".", "*");
    }
}
