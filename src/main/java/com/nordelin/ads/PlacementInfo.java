/*
 * Per-placement playback settings carried with an ad configuration, Serializable so they can
 * travel inside serialized objects such as intent extras. Defaults are sound off, skip offset and
 * refresh time -1, and no error URL. FullscreenActivity turns sound on and, for PLAY_MORE, sets
 * the skip offset to 0.
 */
package com.nordelin.ads;

import java.io.Serializable;
import java.net.URL;

public class PlacementInfo implements Serializable {

    private boolean soundEnabled;
    private int skipOffset;
    private URL errorUrl;
    private int refreshTime;

    public PlacementInfo() {
        this.soundEnabled = false;
        this.skipOffset = -1;
        this.errorUrl = null;
        this.refreshTime = -1;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(int skipoffset) {
        this.skipOffset = skipoffset;
    }

    public URL getErrorUrl() {
        return errorUrl;
    }

    public void setErrorUrl(URL errorUrl) {
        this.errorUrl = errorUrl;
    }

    public int getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }

}
