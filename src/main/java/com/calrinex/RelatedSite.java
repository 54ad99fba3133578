/*
 * The related item for a site; its type string "site" is the one factoryFromType maps back to this
 * class.
 */
package com.calrinex;

public class RelatedSite extends RelatedItem {

	// ---------------------------------------------------------------------------------------
	@Override
	public RelatedItemType getType() {
		return RelatedItemType.RelatedSite;
	}

	// ---------------------------------------------------------------------------------------
	@Override
	public String getTypeAsString() {
		return "site";
	}
}
