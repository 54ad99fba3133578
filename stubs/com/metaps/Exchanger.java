// Stand-in for Metaps' Exchanger SDK (not to be had as a jar): start() starts it with the app's code, and
// showFinishScreen() shows the finish screen of recommended apps as a dialog once started.
package com.metaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class Exchanger {
	private static String applicationCode;

	private Exchanger() {
	}

	public static void start(Activity activity, String applicationCode, int orientation, boolean testMode) {
		Exchanger.applicationCode = applicationCode;
	}

	/** The flag's meaning is not known from the callers (false is passed); it is not used here. */
	public static void showFinishScreen(Activity activity, DialogInterface.OnDismissListener listener, boolean flag) {
		if (applicationCode == null) return;
		AlertDialog finish = new AlertDialog.Builder(activity).setTitle("Exchanger")
				.setMessage("おすすめアプリ").setPositiveButton("閉じる", null).create();
		finish.setOnDismissListener(listener);
		finish.show();
	}
}
