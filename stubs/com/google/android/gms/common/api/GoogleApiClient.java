// Stand-in for Google Play services' GoogleApiClient (the Play games services sign-in, which can't be had here):
// connect signs the player in a moment later, on the main looper, as the real client does once the player has chosen
// an account.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {
	private boolean connected;

	public static class Builder {
		public Builder(Context context) {
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}

	/**
	 * Always connects here; the real client can fail to connect.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connected = true;
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}
}
