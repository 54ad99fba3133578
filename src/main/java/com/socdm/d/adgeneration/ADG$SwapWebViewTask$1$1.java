package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.utils.LogUtils;

class ADG$SwapWebViewTask$1$1
  extends ADGCheckListener
{
  ADG$SwapWebViewTask$1$1(ADG$SwapWebViewTask$1 swapRunnable, ADG adg)
  {
    super(adg);
  }
  
  @Override
  public void isAd(ADG adg)
  {
    // A successful check acts only when E is set. A failed one logs and calls access$7800 only
    // when D is set.
    if (adg.E)
    {
      ADG.access$8100(adg);
      ADG.access$7800(adg);
    }
  }
  
  @Override
  public void noAd(ADG adg)
  {
    LogUtils.d("backWebView is not able to load the ad yet.");
    if (adg.D) {
      ADG.access$7800(adg);
    }
  }
}
