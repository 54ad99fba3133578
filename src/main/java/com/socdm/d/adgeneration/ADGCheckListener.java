package com.socdm.d.adgeneration;

/** Told whether a checked web view shows an ad. */
abstract class ADGCheckListener
{
  private final ADG adg;

  ADGCheckListener(ADG adg)
  {
    this.adg = adg;
  }

  public abstract void isAd(ADG adg);

  public abstract void noAd(ADG adg);

  /**
   * These report for the ADG given at construction.
   */
  public void isAd()
  {
    isAd(adg);
  }

  public void noAd()
  {
    noAd(adg);
  }
}
