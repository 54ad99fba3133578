// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), a device
// service that can't be had here: the device has one advertising id, made on first use, and ad
// tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static Info sInfo;

	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
		if (sInfo == null) {
			sInfo = new Info(UUID.randomUUID().toString(), false);
		}
		return sInfo;
	}

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}
}
