/*
 * Relays ad events from the fullscreen activity back to an AdManager over the in-process local
 * broadcast bus. broadcastAction sends an action tagged with a long identifier, and onReceive
 * forwards only intents carrying the identifier this receiver was built with, mapping each action
 * to the matching AdManager callback. AdManager builds a fresh receiver with a stored identifier
 * before each fullscreen launch and registers it; unregister runs on close or when AdManager
 * replaces or destroys it. One lazily built static intent filter is shared by all instances.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.common.Log;

public class AdManagerBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_READY_TO_PLAY = "com.nordelin.action.readytoplay";
    public static final String ACTION_PLAYING = "com.nordelin.action.playing";
    public static final String ACTION_COMPLETION = "com.nordelin.action.completion";
    public static final String ACTION_CLICK = "com.nordelin.action.click";
    public static final String ACTION_UNMUTE = "com.nordelin.action.unmute";
    public static final String ACTION_MUTE = "com.nordelin.action.mute";
    public static final String ACTION_CLOSE = "com.nordelin.action.close";
    public static final String ACTION_FAILED_TO_PLAY = "com.nordelin.action.failedtoplay";
    public static final String ACTION_FINISH = "com.nordelin.action.finish";

    /**
     * Shared by every instance and built only once, on the first getIntentFilter call.
     */
    private static IntentFilter sIntentFilter;
    private final AdManager mAdManager;
    private final long mBroadcastIdentifier;
    private Context mContext;

    public AdManagerBroadcastReceiver(AdManager adManager, long broadcastIdentifier) {
        mAdManager = adManager;
        mBroadcastIdentifier = broadcastIdentifier;
        // register passes sIntentFilter directly, so constructing the receiver is what guarantees
        // the filter exists before any registration.
        sIntentFilter = getIntentFilter();
    }

    /**
     * Uses the application context so sender and receiver reach the same LocalBroadcastManager
     * even when created from different contexts.
     */
    static void broadcastAction(Context context, long broadcastIdentifier, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static IntentFilter getIntentFilter() {
        if (sIntentFilter == null) {
            sIntentFilter = new IntentFilter();

            sIntentFilter.addAction(ACTION_READY_TO_PLAY);
            sIntentFilter.addAction(ACTION_PLAYING);
            sIntentFilter.addAction(ACTION_COMPLETION);
            sIntentFilter.addAction(ACTION_CLICK);
            sIntentFilter.addAction(ACTION_UNMUTE);
            sIntentFilter.addAction(ACTION_MUTE);
            sIntentFilter.addAction(ACTION_CLOSE);
            sIntentFilter.addAction(ACTION_FAILED_TO_PLAY);
            sIntentFilter.addAction(ACTION_FINISH);
        }
        return sIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("[AdManagerBroadcastReceiver] onReceive");
        if (mAdManager != null) {
            // A missing extra reads as -1; identifiers from AdManager's generateIdentifier are
            // drawn until positive, so an untagged intent does not match them.
            long receivedIdentifier = intent.getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1);
            // Filters out events meant for another AdManager, e.g. a broadcast tagged 42 reaches
            // only the receiver built with 42.
            if (mBroadcastIdentifier == receivedIdentifier) {
                String action = intent.getAction();
                if (ACTION_READY_TO_PLAY.equals(action)) {
                    mAdManager.onReadyToPlayAd();
                } else if (ACTION_PLAYING.equals(action)) {
                    mAdManager.onPlaying();
                } else if (ACTION_COMPLETION.equals(action)) {
                    mAdManager.onCompletion();
                } else if (ACTION_CLICK.equals(action)) {
                    mAdManager.onClick();
                } else if (ACTION_MUTE.equals(action)) {
                    mAdManager.onMute();
                } else if (ACTION_UNMUTE.equals(action)) {
                    mAdManager.onUnmute();
                } else if (ACTION_CLOSE.equals(action)) {
                    mAdManager.onClose();
                    // Close ends the session, so the receiver detaches itself and later broadcasts
                    // with this identifier are no longer delivered to it.
                    unregister();
                } else if (ACTION_FAILED_TO_PLAY.equals(action)) {
                    // The broadcast carries no error code, so the manager is always told
                    // UNSPECIFIED.
                    mAdManager.onFailedToPlayAd(ErrorCode.UNSPECIFIED);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mAdManager.onScreenOff();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mAdManager.onScreenOn();
                }
            }
        }
    }

    /**
     * Keeps the context for unregister; a registration failure is only logged, leaving the
     * receiver silently inactive.
     */
    public void register(Context context) {
        mContext = context;
        try {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(this, sIntentFilter);
        } catch (Exception e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
    }

    public void unregister() {
        // A null context means not registered, so repeated calls, from close and from AdManager,
        // do nothing.
        if (mContext != null) {
            try {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
            } catch (Exception ignore) {
            }
            mContext = null;
        }
    }
}
