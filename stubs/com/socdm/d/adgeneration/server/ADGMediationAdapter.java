// Stand-in for a mediated ad network's adapter (the class the ad server names for mediation). It shows a plain
// coloured view as the network's ad and reports it through the ad view's listener; ad ids with "NOAD" get no ad.
package com.socdm.d.adgeneration.server;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.socdm.d.adgeneration.mediation.ADGNativeInterface;
import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceListener;

public class ADGMediationAdapter implements ADGNativeInterface.Adapter {

	private View view;

	@Override
	public void loadProcess(ViewGroup layout, String adId, Object param, Object movie, ADGNativeInterfaceListener listener) {
		if (adId.contains("NOAD")) {
			listener.onFailedToReceiveAd();
			return;
		}
		view = new View(layout.getContext());
		view.setBackgroundColor(Color.MAGENTA);
		view.setContentDescription(adId);
		layout.addView(view, new ViewGroup.LayoutParams(-1, -1));
		listener.onReceiveAd();
	}

	@Override
	public void finishProcess() {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	@Override
	public boolean isOriginInterstitial() {
		return false;
	}

	@Override
	public boolean isLateImp() {
		return true;
	}
}
