package com.calrinex;

/**
 * Not a CalrinexCallback, so there is no onError; it receives the tapped item.
 */
public abstract class OnClickRelatedItemCallback {

    public abstract void onClick(RelatedItem relatedItem);
}
