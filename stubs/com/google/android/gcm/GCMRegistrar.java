// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm is not to be had as a jar), a plain push
// service: register() issues a registration id at once and hands it to the app as GCM would, in a REGISTRATION
// broadcast; the id is kept in the library's own preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	/**
	 * Checks nothing, unlike GCM's, which throws on an unsupported device.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName());
		context.sendBroadcast(intent.putExtra("registration_id", "push-" + UUID.randomUUID()));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
