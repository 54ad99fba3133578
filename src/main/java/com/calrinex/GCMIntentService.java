/*
 * Turns each GCM push into a local notification. Short extras (c, u, s, p) are copied into a
 * Bundle under fuller keys, and NotificationSender shows the message and ticker. Registration
 * stores the id and may pass it on to the server.
 */
package com.calrinex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM messages for the sender id configured in Calrinex.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		// The sender id is read when the service is constructed.
		super(Calrinex.GCMSenderId);
	}
	
	@Override
	protected void onError(Context context, String err) {
		Log.d("Calrinex", "GCMIntentService onError: " + err);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("Calrinex", "GCMIntentService onMessage : " + intent.getExtras().toString());
		
		String ticker = intent.getStringExtra("ticker");
		String message = intent.getStringExtra("message");
		intent.getStringExtra("title");
		String category = intent.getStringExtra("c");
		String userId = intent.getStringExtra("u");
		String stage = intent.getStringExtra("s");
		String present = intent.getStringExtra("p");
		
		Bundle bundle = new Bundle();
		// Only "rnk" and "pre" set a category; any other value, or none, leaves the key out.
		if(category != null) {
			if (category.equals("rnk")) {
				bundle.putString("category", "ranking");
			} else if (category.equals("pre")) {
				bundle.putString("category", "present");
			}
		}
		
		if(userId != null) {
			bundle.putString("userId", userId);
		}
		
		if(stage != null) {
			bundle.putString("stage", stage);
		}
		
		if(present != null) {
			// "_invite" is mapped to the reward name REWARD_INVITE_INTRODUCER; every other present
			// value is copied through unchanged.
			if(present.equals("_invite")) {
				bundle.putString("present", "REWARD_INVITE_INTRODUCER");
			} else {
				bundle.putString("present", present);
			}
		}
		
		// Always set, so every bundle from a push is marked as coming from a notification.
		bundle.putBoolean("notification", true);
		NotificationSender.send(context, message, ticker, bundle);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// The id is always stored. It is sent to the server only when Calrinex is initialized and
		// the user has registered.
		LocalDB db = new LocalDB(context);
		db.setGCMRegisterId(regId);
		if(Calrinex.instance != null && Calrinex.hasRegistered()) {
			Log.d("Calrinex","Start Register Push ID");
			Calrinex.asyncRegisterDevice(new SimpleCalrinexCallback() {
				@Override
				public void onSuccess() {
					Log.d("Calrinex","Success asyncRegisterDevice");
				}

				@Override
				public void onError(CalrinexError error, String message) {
					Log.d("Calrinex","Error asyncRegisterDevice:" + message);
				}
			});
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}
}
