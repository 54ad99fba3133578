package com.socdm.d.adgeneration.interstitial;

/** What an ADGInterstitial reports to the app. */
public abstract class ADGInterstitialListener
{
  /**
   * Unlike ADGListener, the failure carries no error code.
   */
  public abstract void onReceiveAd();

  public abstract void onFailedToReceiveAd();

  public abstract void onCloseInterstitial();
}
