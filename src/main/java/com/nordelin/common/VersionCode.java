package com.nordelin.common;

import android.os.Build;

/**
 * Android API levels by name. A level newer than the last constant counts as that constant.
 */
public enum VersionCode {
    BASE(1), ICE_CREAM_SANDWICH(14), JELLY_BEAN(16), KITKAT(19), LOLLIPOP(21), MARSHMALLOW(23),
    NOUGAT(24), OREO(26), PIE(28), Q(29), R(30), S(31), TIRAMISU(33), UPSIDE_DOWN_CAKE(34);

    private final int mApiLevel;

    VersionCode(int apiLevel) {
        mApiLevel = apiLevel;
    }

    public static VersionCode currentApiLevel() {
        VersionCode current = BASE;
        for (VersionCode versionCode : values()) {
            if (versionCode.mApiLevel <= Build.VERSION.SDK_INT) {
                current = versionCode;
            }
        }
        return current;
    }

    public boolean isAtLeast(VersionCode other) {
        return mApiLevel >= other.mApiLevel;
    }
}
