package com.nordelin.common;

import android.os.Build;

/**
 * Android API levels by name. A level newer than the last constant counts as that constant.
 */
public enum VersionCode {
    BASE(1), JELLY_BEAN(16);

    private final int mApiLevel;

    VersionCode(int apiLevel) {
        mApiLevel = apiLevel;
    }

    public static VersionCode currentApiLevel() {
        VersionCode current = BASE;
        // values() follows declaration order, so constants must stay in ascending level. The last
        // one at or below SDK_INT wins, e.g. 21 gives JELLY_BEAN and 15 gives BASE.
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
