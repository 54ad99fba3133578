/*
 * Converts the screen's pixel width and height into density-independent pixels by dividing by the
 * display density and rounding to the nearest int.
 */
package com.nordelin.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class Dips {

    public static int screenWidthAsIntDips(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 pixels at density 3.0 gives 360, and 720 at 1.5 gives 480.
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public static int screenHeightAsIntDips(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }
}
