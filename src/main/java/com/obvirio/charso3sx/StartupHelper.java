package com.obvirio.charso3sx;

import android.app.Activity;

import com.obvirio.chariso3rdrace.Chariso3rdraceCoronaActivity;

import jp.co.belvevo.android.zucksmeasure.sdk.BelvevoMeasureWebExecute;

/**
 * Start-up work of the game's activity: reports the install conversion to belvevo (once per install; the SDK keeps
 * track of it).
 */
public class StartupHelper {

	public static void start(Activity activity) {
		// The program id and key come from the activity's constants. Nothing here prevents
		// repeated calls.
		BelvevoMeasureWebExecute.getInstance().setConversion(activity, Chariso3rdraceCoronaActivity.BELVEVO_PROGRAM_ID,
				Chariso3rdraceCoronaActivity.BELVEVO_SECURITY_KEY);
	}
}
