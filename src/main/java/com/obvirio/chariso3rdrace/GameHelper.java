package com.obvirio.chariso3rdrace;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Google Play games services and holds the client. Only the games client
 * is used (LuaLoader's mRequestedClients is CLIENT_GAMES).
 */
public class GameHelper {
	private final GoogleApiClient mGoogleApiClient;

	public GameHelper(Activity activity) {
		// The client is built from the activity passed in and is kept for the helper's whole life.
		mGoogleApiClient = new GoogleApiClient.Builder(activity).build();
	}

	/** Starts signing in, unless the player is signed in already. */
	public void onStart() {
		// Only a completed connection skips connect(). A client that is still connecting gets
		// connect() again.
		if (!mGoogleApiClient.isConnected()) {
			Log.d("GameHelper", "connecting");
			mGoogleApiClient.connect();
		}
	}

	public boolean isSignedIn() {
		return mGoogleApiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}
}
