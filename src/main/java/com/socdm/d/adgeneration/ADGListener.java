package com.socdm.d.adgeneration;

/** What an ADG reports to the app. */
public abstract class ADGListener
{
  /**
   * Subclasses must handle these three. The object variant below is optional.
   */
  public abstract void onReceiveAd();

  public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);

  public abstract void onOpenUrl();

  /** A mediated network's own ad object arrived. */
  public void onReceiveAd(Object ad) {}
}
