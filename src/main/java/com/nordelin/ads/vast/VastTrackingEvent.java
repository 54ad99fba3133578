package com.nordelin.ads.vast;

/**
 * toString returns the event name as VAST writes it in Tracking@event, e.g. "firstQuartile".
 * EXT_INVIEW and EXT_OUTVIEW are the trackers of the "tracking" Extension.
 */
public enum VastTrackingEvent {
    CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"), MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"), COMPLETE("complete"), MUTE("mute"), UNMUTE("unmute"), PAUSE("pause"),
    REWIND("rewind"), RESUME("resume"), FULLSCREEN("fullscreen"), EXIT_FULLSCREEN("exitFullscreen"),
    EXPAND("expand"), COLLAPSE("collapse"), ACCEPT_INVITATION_LINEAR("acceptInvitationLinear"),
    /**
     * EXT_INVIEW and EXT_OUTVIEW are the keys of the extension tracking map, not the standard one.
     */
    CLOSE_LINEAR("closeLinear"), SKIP("skip"), PROGRESS("progress"), EXT_INVIEW("inview"),
    EXT_OUTVIEW("outview");

    private final String name;

    VastTrackingEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the VAST name, e.g. "firstQuartile". Use name() for the constant's name.
        return name;
    }
}
