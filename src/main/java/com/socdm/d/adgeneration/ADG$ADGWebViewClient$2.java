package com.socdm.d.adgeneration;

class ADG$ADGWebViewClient$2
  extends ADGCheckListener
{
  ADG$ADGWebViewClient$2(ADG.ADGWebViewClient webViewClient, ADG adg)
  {
    super(adg);
  }
  
  /**
   * A successful check needs no action here. Only a failed check with D set calls access$6200.
   */
  @Override
  public void isAd(ADG adg) {}
  
  @Override
  public void noAd(ADG adg)
  {
    if (adg.D) {
      ADG.access$6200(adg, adg.a());
    }
  }
}
