/*
 * Receives related items of any RelatedItem subtype, or an error through onError.
 */
package com.calrinex;

import java.util.List;

public abstract class OnFetchRelatedItemsCallback extends CalrinexCallback {

    // ---------------------------------------------------------------------------------------
    public abstract void onSuccess(List<RelatedItem> items);
}
