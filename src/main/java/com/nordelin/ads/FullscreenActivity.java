/*
 * Shows an ad full screen. onCreate unpacks the AdConfiguration extra, adjusts it for this mode
 * and places an AdView, driven by a FullscreenManager, on a black full-size frame. The manager
 * relays player events and finish requests through local broadcasts, and onDestroy releases its
 * receiver.
 */
package com.nordelin.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FullscreenActivity extends Activity {

    private FullscreenManager mFullscreenManager;
    private AdView mPlayer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();

        // The extra is required. The same object is then edited in place to turn off the
        // fullscreen option and turn on sound.
        AdConfiguration adConfiguration = (AdConfiguration) intent.getSerializableExtra("AD_CONFIGURATION");
        adConfiguration.getVastAd().setFullscreenEnabled(false);
        adConfiguration.getPlacementInfo().setSoundEnabled(true);

        if (intent.getBooleanExtra("PLAY_MORE", false)) {
            adConfiguration.getPlacementInfo().setSkipOffset(0);
        }

        // A missing extra becomes -1, and the manager's receiver then listens for that value.
        long broadcastIdentifier = intent.getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1);

        FrameLayout base = new FrameLayout(this);
        base.setBackgroundColor(Color.BLACK);
        this.setContentView(base, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mFullscreenManager = new FullscreenManager(this, adConfiguration, broadcastIdentifier);
        mPlayer = new AdView(mFullscreenManager, this);

        base.addView(mPlayer);
    }

    @Override
    protected void onDestroy() {
        mFullscreenManager.destroy();
        super.onDestroy();
    }
}
