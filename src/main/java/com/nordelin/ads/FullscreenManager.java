/*
 * Acts as the AdView listener inside FullscreenActivity and links it to the AdManager that
 * launched it. Each player event is logged and resent as a local broadcast, carrying the
 * AdManager's identifier, through AdManagerBroadcastReceiver. Close and playback failure also
 * finish the activity. The constructor registers a FullscreenActivityBroadcastReceiver on the same
 * identifier so that a finish request can close the activity. destroy, called from onDestroy,
 * unregisters that receiver.
 */
package com.nordelin.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AndroidRuntimeException;

import com.nordelin.common.Log;

import java.util.Random;

public class FullscreenManager implements AdViewListener {

    /**
     * Identifier taken from the launching intent and attached to every outgoing broadcast.
     */
    private long mAdManagerBroadcastIdentifier;
    private long mAdActivityBroadcastIdentifier;
    private FullscreenActivity mActivity;
    private FullscreenActivityBroadcastReceiver mFullscreenActivityBroadcastReceiver;

    private AdConfiguration mAdConfiguration;

    public FullscreenManager(FullscreenActivity activity, AdConfiguration adConfiguration, long broadcastIdentifier) {
        this.mActivity = activity;
        this.mAdConfiguration = adConfiguration;
        this.mAdManagerBroadcastIdentifier = broadcastIdentifier;

        registerBroadcastReceiver();
    }

    @Override
    public AdConfiguration getAdConfiguration() {
        return this.mAdConfiguration;
    }

    @Override
    public int getBaseControlSize() {
        return Const.FULLSCREEN_CONTROL_SIZE;
    }

    /**
     * Black at alpha 75 of 255, roughly 29 percent opaque.
     */
    @Override
    public int getBackgroundColor() {
        return Color.argb(75, 0, 0, 0);
    }

    /**
     * Returns true without checking anything.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Always throws, so any caller reaching load on this listener gets an AndroidRuntimeException.
     */
    @Override
    public void load() {
        throw new AndroidRuntimeException("this method is deprecated.");
    }

    @Override
    public void onPlaying() {
        Log.d(this.toString() + ": onPlaying");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_PLAYING);
    }

    @Override
    public void onCompletion() {
        Log.d(this.toString() + ": onCompletion");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_COMPLETION);
    }

    @Override
    public void onClick() {
        Log.d(this.toString() + ": onClick");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, this.mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLICK);
    }

    /**
     * Sends the same ACTION_CLICK as onClick and logs the same text, so the receiving side cannot
     * tell the two apart.
     */
    @Override
    public void onClickToFullscreen() {
        Log.d(this.toString() + ": onClick");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, this.mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLICK);
    }

    @Override
    public void onUnmute() {
        Log.d(this.toString() + ": onUnmute");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, this.mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_UNMUTE);
    }

    @Override
    public void onMute() {
        Log.d(this.toString() + ": onMute");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, this.mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_MUTE);
    }

    @Override
    public void onClose() {
        Log.d(this.toString() + ": onClose");

        // The click-through runs before the close broadcast and finish, while mActivity is still
        // available to serve as its context.
        if (mAdConfiguration.getVastAd().isAutoRedirectEnabled()) {
            mAdConfiguration.getVastAd().clickThrough(mActivity);
        }

        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLOSE);
        this.finish();
    }

    @Override
    public void onFailedToPlayAd(ErrorCode error) {
        Log.d(this.toString() + ": onFailedToPlayAd");

        // The ErrorCode is neither logged nor sent; the broadcast carries only the action and the
        // identifier.
        AdManagerBroadcastReceiver.broadcastAction(
                mActivity,
                mAdManagerBroadcastIdentifier,
                AdManagerBroadcastReceiver.ACTION_FAILED_TO_PLAY);

        this.finish();
    }

    @Override
    public void onAdViewVisible() {
        Log.d(this.toString() + ": onAdViewVisible");
    }

    @Override
    public void onAdViewInvisible() {
        Log.d(this.toString() + ": onAdViewInvisible");
    }

    /**
     * Also reached from the broadcast receiver on ACTION_FINISH; a null activity makes it a no-op.
     */
    public void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Only releases the receiver; it does not finish the activity.
     */
    public void destroy() {
        this.unregisterBroadcastReceiver();
    }

    // Returns the stored identifier, creating and persisting a positive random one on first use.
    private Long generateIdentifier(String identifierKey) {
        SharedPreferences pref = mActivity.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Long broadcastId = pref.getLong(identifierKey, -1);
        if (broadcastId == -1) {
            Random rand = new Random();
            do {
                broadcastId = rand.nextLong();
            } while (broadcastId <= 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, broadcastId);
            editor.apply();
        }
        return broadcastId;
    }

    private void registerBroadcastReceiver() {
        // The finish request is tagged with the AdManager's identifier, so the receiver listens
        // for that one.
        this.mAdActivityBroadcastIdentifier = this.mAdManagerBroadcastIdentifier;
        this.mFullscreenActivityBroadcastReceiver = new FullscreenActivityBroadcastReceiver(this, this.mAdActivityBroadcastIdentifier);
        this.mFullscreenActivityBroadcastReceiver.register(mActivity);
    }

    private void unregisterBroadcastReceiver() {
        if (mFullscreenActivityBroadcastReceiver != null) {
            mFullscreenActivityBroadcastReceiver.unregister();
        }
    }
}
