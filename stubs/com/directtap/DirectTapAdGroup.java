// Stand-in for the DirectTap ad SDK's DirectTapAdGroup (not to be had as a jar): the ads of one fetch.
package com.directtap;

import java.util.List;

public class DirectTapAdGroup {
	private final List<DirectTapAd> ads;

	DirectTapAdGroup(List<DirectTapAd> ads) {
		this.ads = ads;
	}

	public int size() {
		return ads.size();
	}

	public DirectTapAd get(int index) {
		return ads.get(index);
	}
}
