/*
 * Static helpers that detach a view from its parent and set a background on it across API levels,
 * including a rectangular bordered one.
 */
package com.nordelin.common.util;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.nordelin.common.VersionCode;

public class Views {

    public static void removeFromParent(View view) {
        // A null or detached view, or a parent that is not a ViewGroup, is left unchanged.
        if(view == null || view.getParent() == null) return;
        if(view.getParent() instanceof ViewGroup){
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable instead.
        if (VersionCode.currentApiLevel().isAtLeast(VersionCode.JELLY_BEAN)) {
            setBackgroundNewApi(view, background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    @TargetApi(16)
    private static void setBackgroundNewApi(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * The stroke width is in pixels, and both colors are ARGB ints; the background color fills the
     * rectangle inside the stroke.
     */
    public static void setBorder(View view, int strokeWidth, int strokeColor, int backgroundColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        gradientDrawable.setColor(backgroundColor);
        Views.setBackground(view, gradientDrawable);
    }

}
