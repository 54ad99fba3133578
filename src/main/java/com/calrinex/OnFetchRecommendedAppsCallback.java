/*
 * Receives the fetched list of related apps, or an error through onError.
 */
package com.calrinex;

import java.util.List;

public abstract class OnFetchRecommendedAppsCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(List<RelatedApp> items);
}
