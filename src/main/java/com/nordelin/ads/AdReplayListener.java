package com.nordelin.ads;

/**
 * Callback for an ad replay, kept separate from AdListener's playback events.
 */
public interface AdReplayListener {
    /**
     * Called when the ad is replayed
     */
    void onReplay();
}
