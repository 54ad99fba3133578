/*
 * Marks a related item as the WhatsNew type, named "whatsnew".
 */
package com.calrinex;

public class WhatsNew extends RelatedItem{
    @Override
    public RelatedItemType getType() {
        return RelatedItemType.WhatsNew;
    }
    @Override
    public String getTypeAsString() {
        return "whatsnew";
    }
}
