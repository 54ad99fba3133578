package com.nordelin.ads;

/**
 * Callbacks from AdManager. Ready, playing and failed-to-play are posted through its Handler; the
 * others run on the calling thread.
 */
public interface AdListener {
    /**
     * Called when an ad is ready to play
     */
    void onReadyToPlayAd();

    /**
     * Called when the ad is playing
     */
    void onPlayingAd();

    /**
     * Called when an ad is clicked
     */
    void onClickAd();

    /**
     * Called when an ad is closed
     */
    void onCloseAd();

    /**
     * Called when an ad is completed
     */
    void onCompletionAd();

    /**
     * Called when an ad is unmuted
     */
    void onUnmuteAd();

    /**
     * Called when an ad is muted
     */
    void onMuteAd();

    /**
     * Called when an ad fails to play
     *
     * @param errorCode The error code contains a more detailed reason for
     *                  the failure.
     */
    void onFailedToPlayAd(ErrorCode errorCode);
}
