/*
 * Pairs a loaded VAST ad with its placement info in one Serializable holder, so AdManager can pass
 * both to the fullscreen activity as a single intent extra.
 */
package com.nordelin.ads;

import com.nordelin.ads.vast.VastAd;

import java.io.Serializable;

public class AdConfiguration implements Serializable {

    private final PlacementInfo mPlacementInfo;

    private final VastAd mVastAd;

    public AdConfiguration(VastAd vastAd, PlacementInfo placementInfo) {
        mVastAd = vastAd;
        mPlacementInfo = placementInfo;
    }

    public VastAd getVastAd() {
        return mVastAd;
    }

    public PlacementInfo getPlacementInfo() {
        return mPlacementInfo;
    }
}
