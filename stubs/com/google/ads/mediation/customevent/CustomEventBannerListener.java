// Stand-in for the AdMob SDK's CustomEventBannerListener: how a custom event banner reports back to AdMob mediation.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
	void onReceivedAd(View view);

	void onFailedToReceiveAd();
}
