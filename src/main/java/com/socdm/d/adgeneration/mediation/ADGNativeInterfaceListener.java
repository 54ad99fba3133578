package com.socdm.d.adgeneration.mediation;

/** What a mediated network's adapter reports; ADG overrides the calls it acts on. */
public class ADGNativeInterfaceListener
{
  /**
   * Every call is a no-op by default, so an adapter may call any of them.
   */
  public void onCloseInterstitial() {}

  public void onFailedToReceiveAd() {}

  public void onOpenUrl() {}

  public void onReachRotateTime() {}

  public void onReceiveAd() {}

  public void onReceiveAd(Object ad) {}
}
