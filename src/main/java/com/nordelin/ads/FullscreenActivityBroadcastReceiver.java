/*
 * Lets a FullscreenManager be closed from elsewhere through LocalBroadcastManager. broadcastAction
 * sends an intent tagged with an identifier. A registered receiver ignores intents whose
 * identifier differs from its own and, for ACTION_FINISH, calls finish on its manager. register
 * must be called before any broadcast can arrive.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class FullscreenActivityBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_FINISH = "com.nordelin.action.activity.finish";

    /**
     * Shared by all instances and created lazily; each constructor also assigns it through
     * getIntentFilter, so register has a filter to pass.
     */
    private static IntentFilter sIntentFilter;

    private final FullscreenManager mFullscreenManager;

    private final long mBroadcastIdentifier;

    private Context mContext;

    public FullscreenActivityBroadcastReceiver(FullscreenManager fullscreenManager, long broadcastIdentifier) {
        mFullscreenManager = fullscreenManager;
        mBroadcastIdentifier = broadcastIdentifier;
        sIntentFilter = getIntentFilter();
    }

    /**
     * Sends through the application context, so callers may pass an activity.
     */
    static void broadcastAction(Context context, long broadcastIdentifier, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static IntentFilter getIntentFilter() {
        if (sIntentFilter == null) {
            sIntentFilter = new IntentFilter();
            sIntentFilter.addAction(ACTION_FINISH);
        }

        return sIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (mFullscreenManager == null) {
            return;
        }

        // A missing extra reads as -1, which never matches the positive identifiers
        // AdManager generates.
        long broadcastIdentifier = intent.getLongExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, -1);

        if (mBroadcastIdentifier != broadcastIdentifier) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_FINISH.equals(action)) {
            mFullscreenManager.finish();

        }
    }

    public void register(Context context) {
        mContext = context;

        LocalBroadcastManager.getInstance(mContext).registerReceiver(this, sIntentFilter);
    }

    /**
     * A second call does nothing, because mContext is cleared after the first.
     */
    public void unregister() {

        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
            mContext = null;
        }
    }
}
