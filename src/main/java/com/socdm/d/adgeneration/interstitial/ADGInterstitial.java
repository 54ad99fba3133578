/*
 * Wraps one RECT-sized ADG view in an interstitial flow: preload() starts the ADG, and its
 * listener sets the loaded flag and passes success or failure on to the app's listener. show()
 * then moves the ADG into a new translucent full-screen dialog. Dismissing that dialog, by the
 * button or by any other route, detaches and stops the ADG and reports the close. Set the app
 * listener before preload(), because every callback calls it.
 */
package com.socdm.d.adgeneration.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.observer.ADGMessage;

/**
 * A rectangle ad shown over the screen with a close button. preload() loads it out of sight; show()
 * shows it once loaded. Close button types above 100 put the button on the ad's top-right corner,
 * others under the ad.
 */
public class ADGInterstitial
{
  private final Context context;
  private final ADG adg;
  private ADGInterstitialListener listener;
  private int closeButtonType;
  private boolean loaded;
  private Dialog dialog;

  public ADGInterstitial(Context context)
  {
    this.context = context;
    // This anonymous ADG subclass watches its own messages, so when a mediated network closes its
    // own interstitial, this wrapper closes too.
    adg = new ADG(context)
    {
      @Override
      public void sendMessage(ADGMessage message)
      {
        super.sendMessage(message);
        // a mediated network's own interstitial was closed
        if ("FinishMediationType".equals(message.key)) {
          // close() dismisses the dialog if this wrapper is showing one, which then leads to
          // closed(); otherwise it reports the close directly.
          close();
        }
      }
    };
    adg.setAdFrameSize(ADG.AdFrameSize.RECT);
    adg.setAdListener(new ADGListener()
    {
      @Override
      public void onReceiveAd()
      {
        // This is the only place loaded becomes true, so show() works only after a successful
        // receive.
        loaded = true;
        listener.onReceiveAd();
      }

      @Override
      public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code)
      {
        loaded = false;
        listener.onFailedToReceiveAd();
      }

      @Override
      public void onOpenUrl() {}
    });
  }

  public void setLocationId(String locationId)
  {
    adg.setLocationId(locationId);
  }

  public void setCloseButtonType(int closeButtonType)
  {
    this.closeButtonType = closeButtonType;
  }

  public void setAdListener(ADGInterstitialListener listener)
  {
    this.listener = listener;
  }

  public void preload()
  {
    // Clearing the flag first means a show() made before the new ad arrives returns false instead
    // of showing the previous ad.
    loaded = false;
    adg.start();
  }

  /** false when no ad is loaded; each loaded ad shows once. */
  public boolean show()
  {
    if (!loaded) {
      return false;
    }
    // The ad and its button share one FrameLayout, so the button's gravity works relative to the
    // ad's bounds: type 101 gives TOP|RIGHT over the ad, and type 100 gives
    // BOTTOM|CENTER_HORIZONTAL.
    FrameLayout ad = new FrameLayout(context);
    ad.addView(adg);
    Button close = new Button(context);
    close.setText("×");
    ad.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, closeButtonType > 100 ? Gravity.TOP | Gravity.RIGHT : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    FrameLayout screen = new FrameLayout(context);
    // The outer layout fills the dialog and centres the wrapped ad on it.
    screen.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
    dialog.setContentView(screen);
    // Every dismissal passes through here, whether from the button or from the dialog being
    // cancelled, so cleanup runs once for each shown dialog.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface d)
      {
        closed();
      }
    });
    close.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        dialog.dismiss();
      }
    });
    dialog.show();
    // Clearing the flag after showing stops the same load from being shown twice; another
    // preload() is needed.
    loaded = false;
    return true;
  }

  private void close()
  {
    // dialog is null when this wrapper shows nothing, for example when a mediated network showed
    // its own interstitial, so the app is told directly.
    if (dialog != null) {
      dialog.dismiss();
    } else {
      listener.onCloseInterstitial();
    }
  }

  private void closed()
  {
    ((ViewGroup) adg.getParent()).removeView(adg);
    dialog = null;
    // Stopping ends the ADG's work until the next preload() calls start().
    adg.stop();
    listener.onCloseInterstitial();
  }
}
