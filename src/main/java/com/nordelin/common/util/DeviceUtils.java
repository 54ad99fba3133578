package com.nordelin.common.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen size in raw pixels from the resources' display metrics. Use Dips for density-independent
 * values.
 */
public class DeviceUtils {

    /**
     * The screen size in pixels, width and height as the current orientation has them.
     */
    public static Point getDeviceDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
