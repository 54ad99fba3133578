package jp.co.weltalin.android.ads.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Getters that never throw. A missing key or JSON null gives null for strings, objects and arrays,
 * -1 for ints, NaN for doubles and false for booleans, the defaults of the data classes.
 */
public class JsonUtil {

    public static String optString(JSONObject json, String name) {
        // isNull is true for a missing key and for JSON null, so both give null rather than "" or
        // "null".
        return json.isNull(name) ? null : json.optString(name);
    }

    public static int optInt(JSONObject json, String name) {
        // Example: {"n":"5"} gives 5, since org.json coerces numeric strings. {"n":"x"} gives -1.
        return json.optInt(name, -1);
    }

    public static double optDouble(JSONObject json, String name) {
        return json.optDouble(name, Double.NaN);
    }

    public static boolean optBoolean(JSONObject json, String name) {
        return json.optBoolean(name, false);
    }

    public static JSONObject optJSONObject(JSONObject json, String name) {
        return json.optJSONObject(name);
    }

    public static JSONArray optJSONArray(JSONObject json, String name) {
        return json.optJSONArray(name);
    }
}
