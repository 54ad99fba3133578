/*
 * Holds one parsed VAST ad: metadata strings, media file URLs, display flags and lists of tracker
 * URLs grouped by event name, all filled through setters. Playback code calls the event methods,
 * and each one sends an HTTP GET without waiting for a reply, through HttpGetTask and AsyncTasks,
 * to every URL stored for that event. A shared progress field, mVastEventState, moves forward as
 * impressions, start, the quartile methods and complete run. compareStateNext lets callers ask
 * whether a state still lies ahead, and reset moves it back to NONE. Duration and skip offset are
 * stored as raw strings and parsed each time they are read.
 */
package com.nordelin.ads.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;
import com.nordelin.common.util.Strings;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class VastAd implements Serializable {

    /**
     * Type strings for extension resources and interactions. This class only declares them; the
     * flags and URLs they relate to arrive through the setters below.
     */
    public static final String EXT_RESOURCE_DIGEST_MEDIAFILE_TYPE = "digest";

    public static final String EXT_RESOURCE_END_CREDIT_IMAGE_TYPE = "end_credit_image";

    public static final String EXT_INTERACTION_FULLSCREEN_TYPE = "fullscreen";

    public static final String EXT_INTERACTION_AUTO_REDIRECT_TYPE = "autoredirect";

    public static final String EXT_INTERACTION_AD_TITLE_TYPE = "adtitle";
    
    public static final String EXT_INTERACTION_LOOP_TYPE = "loop";

    public static final String EXT_INTERACTION_LINK_TEXT_TYPE = "linktext";

    private String vastVersion;

    /**
     * Duration and skip offset stay unparsed until getDuration and getSkipOffset read them. Each
     * media file has a disk URL and a network URL, and the combined getters prefer the disk one.
     */
    private String adId, adSystem, adTitle, description, advertiser, creativeId, durationString,
            skipOffsetString, clickThrough, endCreditImageUrl, digestMediaFileDiskUrl,
            digestMediaFileNetworkUrl, bestMediaFileDiskUrl, bestMediaFileNetworkUrl;

    private boolean loopEnabled, fullscreenEnabled, autoRedirectEnabled, adTitleEnabled;

    private String linkText;
    
    /**
     * Starts at 0 and is only stored and returned here.
     */
    private int seekTo = 0;

    private ArrayList<URL> impressions = new ArrayList<URL>();

    /**
     * Keys must equal VastTrackingEvent.toString() for trackEvent to find them. This map is
     * checked before trackingEventExtensions.
     */
    private HashMap<String, ArrayList<URL>> trackingEvents = new HashMap<String, ArrayList<URL>>();

    private ArrayList<URL> clickTrackings = new ArrayList<URL>();

    private ArrayList<URL> errors = new ArrayList<URL>();

    private HashMap<String, ArrayList<URL>> trackingEventExtensions = new HashMap<String, ArrayList<URL>>();

    private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();

    /**
     * Starts at NONE and is changed only by impressions, start, firstQuartile, midpoint,
     * thirdQuartile, complete, reset and the setter.
     */
    private VastEventState mVastEventState = VastEventState.NONE;

    public String getVastVersion() {
        return vastVersion;
    }

    public void setVastVersion(String vastVersion) {
        this.vastVersion = vastVersion;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getDurationString() {
        return durationString;
    }

    public void setDurationString(String durationString) {
        this.durationString = durationString;
    }

    public String getSkipOffsetString() {
        return skipOffsetString;
    }

    public void setSkipOffsetString(String skipOffsetString) {
        this.skipOffsetString = skipOffsetString;
    }

    /**
     * Getters return the live collections rather than copies, so adding URLs to a returned list
     * changes what the event methods will request.
     */
    public ArrayList<URL> getImpressions() {
        return impressions;
    }

    public void setImpressions(ArrayList<URL> impressions) {
        this.impressions = impressions;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEvents() {
        return trackingEvents;
    }

    public void setTrackingEvents(HashMap<String, ArrayList<URL>> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public ArrayList<URL> getClickTrackings() {
        return clickTrackings;
    }

    public void setClickTrackings(ArrayList<URL> clickTrackings) {
        this.clickTrackings = clickTrackings;
    }

    public ArrayList<URL> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<URL> errors) {
        this.errors = errors;
    }

    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public String getBestMediaFileDiskUrl() {
        return bestMediaFileDiskUrl;
    }

    public void setBestMediaFileDiskUrl(String bestMediaFileDiskUrl) {
        this.bestMediaFileDiskUrl = bestMediaFileDiskUrl;
    }

    public String getBestMediaFileNetworkUrl() {
        return bestMediaFileNetworkUrl;
    }

    public void setBestMediaFileNetworkUrl(String bestMediaFileNetworkUrl) {
        this.bestMediaFileNetworkUrl = bestMediaFileNetworkUrl;
    }

    public String getBestMediaFileUrl() {
        // The disk URL wins whenever it is non-null; the result is null only when both URLs are
        // null.
        return bestMediaFileDiskUrl != null ? bestMediaFileDiskUrl : bestMediaFileNetworkUrl;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEventExtensions() {
        return trackingEventExtensions;
    }

    public void setTrackingEventExtensions(HashMap<String, ArrayList<URL>> trackingEventExtensions) {
        this.trackingEventExtensions = trackingEventExtensions;
    }

    public void setEndCreditImageUrl(String endCreditImageUrl) {
        this.endCreditImageUrl = endCreditImageUrl;
    }

    public String getDigestMediaFileDiskUrl() {
        return digestMediaFileDiskUrl;
    }

    public void setDigestMediaFileDiskUrl(String digestMediaFileDiskUrl) {
        this.digestMediaFileDiskUrl = digestMediaFileDiskUrl;
    }

    public String getDigestMediaFileNetworkUrl() {
        return digestMediaFileNetworkUrl;
    }

    public void setDigestMediaFileNetworkUrl(String digestMediaFileNetworkUrl) {
        this.digestMediaFileNetworkUrl = digestMediaFileNetworkUrl;
    }

    public String getDigestMediaFileUrl() {
        // Uses the same disk-first rule as getBestMediaFileUrl, applied to the digest media file.
        return digestMediaFileDiskUrl != null ? digestMediaFileDiskUrl : digestMediaFileNetworkUrl;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    public boolean isFullscreenEnabled() {
        return fullscreenEnabled;
    }

    public void setFullscreenEnabled(boolean fullscreenEnabled) {
        this.fullscreenEnabled = fullscreenEnabled;
    }

    public boolean isAutoRedirectEnabled() {
        return autoRedirectEnabled;
    }

    public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
        this.autoRedirectEnabled = autoRedirectEnabled;
    }

    public boolean isAdTitleEnabled() {
        return adTitleEnabled;
    }

    public void setAdTitleEnabled(boolean adTitleEnabled) {
        this.adTitleEnabled = adTitleEnabled;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public int getSeekTo() {
        return seekTo;
    }

    public void setSeekTo(int seekTo) {
        this.seekTo = seekTo;
    }

    public VastEventState getVastEventState() {
        return mVastEventState;
    }

    public void setVastEventState(VastEventState vastEventState) {
        mVastEventState = vastEventState;
    }

    public int getDuration() {
        try {
            // Any exception from parsing is replaced by an AndroidRuntimeException that carries
            // the raw string but not the original cause.
            return Strings.parseAbsoluteOffset(durationString);
        } catch (Exception e) {
            throw new AndroidRuntimeException("Invalid VAST duration format:" + durationString);
        }
    }

    public int getSkipOffset() {
        try {
            // An absolute offset is parsed directly. A percentage is turned into a share of
            // getDuration(): "25%" gives 0.25, and with a duration of 30000 the result is
            // Math.round(7500.0) = 7500.
            if (Strings.isAbsoluteTracker(skipOffsetString)) {
                return Strings.parseAbsoluteOffset(skipOffsetString);
            } else if (Strings.isPercentageTracker(skipOffsetString)) {
                // replace removes every percent sign, not just a trailing one, before the value is
                // parsed as a float and divided by 100.
                float percent = Float.parseFloat(skipOffsetString.replace("%", "")) / 100;
                return Math.round(getDuration() * percent);
            }
            // This exception is raised inside the try, so the catch below handles it too. An
            // unrecognised format, or a getDuration failure during the percentage branch, is
            // logged and the method returns 0.
            throw new AndroidRuntimeException(String.format("Invalid VAST skipoffset format: %s",
                    skipOffsetString));

        } catch (Exception e) {
            Log.e(ErrorCode.SERVER_ERROR, e);
        }

        return 0;
    }

    public String getEndCreditImageUrl() {
        return endCreditImageUrl;
    }

    // Events

    /**
     * Reset the VAST state to NONE
     */
    public void reset() {
        // Clears only the progress state; the tracker lists are kept, so a replay fires the same
        // URLs again.
        mVastEventState = VastEventState.NONE;
    }

    public boolean compareStateNext(VastEventState state) {
        // Enum compareTo follows the declaration order of VastEventState. The method is true only
        // when the current state is declared before the given state, and false when they are
        // equal.
        return mVastEventState.compareTo(state) < 0;
    }

    /**
     * Fires the impression trackers and the creativeView event
     */
    public void impressions() {
        for (URL url : impressions) {
            // Each URL gets its own request object, which is queued without waiting for a
            // response. The log line is written after queueing, not after the request completes.
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, url);
            Log.d("Tracking impressions: " + url);
        }

        // creativeView trackers are queued after all impression trackers and before the state
        // changes.
        creativeView();

        // The state becomes IMPRESSION even when the impressions list is empty.
        mVastEventState = VastEventState.IMPRESSION;
    }

    /**
     * Fires the click trackers
     */
    public void click() {
        // Only the click trackers are fired here. Opening the destination is done separately by
        // clickThrough, and the state is not touched.
        for (URL url : clickTrackings) {
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, url);
            Log.d("Tracking click: " + url);
        }
    }

    /**
     * Opens the click-through URL
     * 
     * @param context
     */
    public void clickThrough(Context context) {
        // A null clickThrough makes the method do nothing: no intent is built and nothing is
        // logged.
        if (clickThrough != null) {
            Uri uri = Uri.parse(clickThrough);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // An application context can start an activity only in a new task.
            if (!(context instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(i);
            Log.d("Click redirect to: " + clickThrough);
        }
    }

    /**
     * Track events
     * 
     * @param trackingEvent
     */
    public void trackEvent(VastTrackingEvent trackingEvent) {

        // Events are looked up by their toString() form, so keys in trackingEvents must match that
        // form exactly. Events not in trackingEvents are looked up in trackingEventExtensions. An
        // event with no entry does nothing.
        HashMap<String, ArrayList<URL>> events = trackingEvents.containsKey(trackingEvent.toString())
                ? trackingEvents : trackingEventExtensions;
        if (events.containsKey(trackingEvent.toString())) {
            ArrayList<URL> urls = events.get(trackingEvent.toString());
            // Each URL in the matched list is requested, in list order.
            for (URL url : urls) {
                HttpGetTask request = new HttpGetTask(null);
                AsyncTasks.safeExecuteOnExecutor(request, url);
                Log.d("Tracking " + trackingEvent.toString() + " : " + url);
            }
        }
    }

    // IMPRESSION

    private void creativeView() {
        // Called only from impressions, so creativeView is never tracked on its own.
        trackEvent(VastTrackingEvent.CREATIVE_VIEW);
    }

    // PLAY_HEAD
    public void start() {
        trackEvent(VastTrackingEvent.START);
        // Trackers are queued before the state is updated. Nothing checks the current state first,
        // so calling a later milestone early still overwrites it.
        mVastEventState = VastEventState.START;
    }

    public void firstQuartile() {
        trackEvent(VastTrackingEvent.FIRST_QUARTILE);
        // Because the state is simply assigned, calling firstQuartile after midpoint moves the
        // state backwards.
        mVastEventState = VastEventState.FIRST_QUARTILE;
    }

    public void midpoint() {
        trackEvent(VastTrackingEvent.MIDPOINT);
        mVastEventState = VastEventState.MIDPOINT;
    }

    public void thirdQuartile() {
        trackEvent(VastTrackingEvent.THIRD_QUARTILE);
        mVastEventState = VastEventState.THIRD_QUARTILE;
    }

    public void complete() {
        trackEvent(VastTrackingEvent.COMPLETE);
        // COMPLETE is the last state assigned by this class; reset is the only method here that
        // moves it back to NONE.
        mVastEventState = VastEventState.COMPLETE;
    }

    public void mute() {
        // From mute through progress, these methods only fire trackers and leave mVastEventState
        // unchanged.
        trackEvent(VastTrackingEvent.MUTE);
    }

    public void unmute() {
        trackEvent(VastTrackingEvent.UNMUTE);
    }

    public void pause() {
        trackEvent(VastTrackingEvent.PAUSE);
    }

    public void rewind() {
        trackEvent(VastTrackingEvent.REWIND);
    }

    public void resume() {
        trackEvent(VastTrackingEvent.RESUME);
    }

    public void fullscreen() {
        trackEvent(VastTrackingEvent.FULLSCREEN);
    }

    public void exitFullscreen() {
        trackEvent(VastTrackingEvent.EXIT_FULLSCREEN);
    }

    public void expand() {
        trackEvent(VastTrackingEvent.EXPAND);
    }

    public void collapse() {
        trackEvent(VastTrackingEvent.COLLAPSE);
    }

    public void acceptInvitationLinear() {
        trackEvent(VastTrackingEvent.ACCEPT_INVITATION_LINEAR);
    }

    public void closeLinear() {
        trackEvent(VastTrackingEvent.CLOSE_LINEAR);
    }

    public void skip() {
        // Skip tracking does not change the state; callers that need a final state must set it
        // themselves.
        trackEvent(VastTrackingEvent.SKIP);
    }

    public void progress() {
        trackEvent(VastTrackingEvent.PROGRESS);
    }

    // EXT_TRACKING
    public void inView() {
        // Extension events go through the same lookup as standard ones. They are found in
        // trackingEventExtensions unless trackingEvents also holds the same key, in which case
        // that map wins.
        trackEvent(VastTrackingEvent.EXT_INVIEW);
    }

    public void outView() {
        // When neither map has an entry for this event, the call does nothing.
        trackEvent(VastTrackingEvent.EXT_OUTVIEW);
    }
}
