/*
 * Returns the screen's density scale factor, for example 2.0 on an xhdpi display.
 */
package jp.co.weltalin.android.ads.util;

import android.content.Context;

public class DisplayMetricsUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
