package com.nordelin.ads.vast;

/**
 * The playback states in the order they are reached. VastAd.compareStateNext relies on this
 * order.
 */
public enum VastEventState {
    /**
     * The ordinal order is the playback order. Add states only where they fall in playback.
     */
    NONE, IMPRESSION, START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE
}
