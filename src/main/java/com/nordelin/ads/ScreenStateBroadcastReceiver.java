/*
 * Forwards the system's screen-off and screen-on broadcasts to one AdManager. register saves the
 * context it registers with, and unregister uses that saved context and then clears it, so
 * unregister does nothing before register or when called a second time.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the AdManager when the screen goes off and on. These are system broadcasts, so it
 * registers with the context rather than LocalBroadcastManager.
 */
public class ScreenStateBroadcastReceiver extends BroadcastReceiver {

    private final AdManager mAdManager;
    private Context mContext;

    public ScreenStateBroadcastReceiver(AdManager adManager) {
        mAdManager = adManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, though the filter built in register admits only these two.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mAdManager.onScreenOff();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            mAdManager.onScreenOn();
        }
    }

    public void register(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on the given context because these broadcasts come from the system.
        mContext.registerReceiver(this, filter);
    }

    public void unregister() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }
}
