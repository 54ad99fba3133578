/*
 * Receives the ranking after a score is sent, along with its last-update time.
 */
package com.calrinex;

import java.util.Date;
import java.util.List;

public abstract class OnSendScoreCallback extends CalrinexCallback {

	// ---------------------------------------------------------------------------------------
	public abstract void onSuccess(List<RankingItem> items, Date lastUpdate);
}
