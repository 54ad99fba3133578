/*
 * Maps a one-letter orientation header to an orientation, ignoring case.
 */
package com.nordelin.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CreativeOrientation {
    PORTRAIT,
    LANDSCAPE,
    UNDEFINED;
    
    @NonNull
    public static CreativeOrientation fromHeader(@Nullable String orientation){
        // Calling equalsIgnoreCase on the literal avoids a null dereference, so null or any other
        // value falls through to UNDEFINED.
        if("l".equalsIgnoreCase(orientation)){
            return LANDSCAPE;
        } else if("p".equalsIgnoreCase(orientation)){
            return PORTRAIT;
        }
        return UNDEFINED;
    }
}
