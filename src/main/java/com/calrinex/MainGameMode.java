/*
 * A related item of type GameMode whose click does nothing itself but forwards the item to a
 * callback set through setOnClickCallback.
 */
package com.calrinex;

import android.app.Activity;

public class MainGameMode extends RelatedItem {
    private OnClickRelatedItemCallback callback;
    @Override
    public void click(Activity activity) {
        // The activity argument is unused; with no callback set the click is silently ignored.
        if (callback!=null){
            callback.onClick(this);
        }
    }
    public void setOnClickCallback(OnClickRelatedItemCallback c){
        callback = c;
    }

    @Override
    public RelatedItemType getType() {
        return RelatedItemType.GameMode;
    }

    @Override
    public String getTypeAsString() {
        return "mode";
    }
}
