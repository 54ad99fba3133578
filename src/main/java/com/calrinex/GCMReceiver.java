/*
 * Supplies the GCM base receiver with a fixed intent service class name, logging each lookup.
 */
package com.calrinex;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver{
	protected String getGCMIntentServiceClassName(Context context){
		Log.d("Calrinex", "call getGCMIntentServiceClassName");
		return "com.calrinex.GCMIntentService";
	}
}
