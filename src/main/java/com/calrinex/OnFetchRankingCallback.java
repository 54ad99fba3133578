/*
 * Receives ranking rows and their last-update time; the mock can pass null for the time.
 */
package com.calrinex;

import java.util.Date;
import java.util.List;

public abstract class OnFetchRankingCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(List<RankingItem> items, Date lastUpdate);
}
