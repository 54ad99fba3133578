// Stand-in for the DirectTap ad SDK's DirectTapAd (not to be had as a jar): one advertised app as the ad server sent it;
// tap() reports the click to the ad server.
package com.directtap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DirectTapAd {
	private final JSONObject ad;

	DirectTapAd(JSONObject ad) {
		this.ad = ad;
	}

	public String getName() {
		return ad.optString("name");
	}

	public String getDescription() {
		return ad.optString("description");
	}

	public String getCategory() {
		return ad.optString("category");
	}

	public String getRating() {
		return ad.optString("rating");
	}

	public String getRatingImageUrl() {
		return ad.optString("ratingImage");
	}

	public List<String> getListScreenShotsUrl() {
		List<String> urls = new ArrayList<String>();
		JSONArray shots = ad.optJSONArray("screenshots");
		for (int i = 0; shots != null && i < shots.length(); i++) urls.add(shots.optString(i));
		return urls;
	}

	public void tap() {
		final String id = ad.optString("id");
		DirectTap.requests.execute(() -> {
			try {
				DirectTap.fetch("/tap?id=" + id);
			} catch (Exception e) {
				// a lost click is not reported
			}
		});
	}
}
