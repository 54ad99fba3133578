package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceListener;
import com.socdm.d.adgeneration.observer.ADGMessage;

class ADG$6
  extends ADGNativeInterfaceListener
{
  private ADG adg;

  ADG$6(ADG adg)
  {
    this.adg = adg;
  }
  
  @Override
  public void onCloseInterstitial()
  {
    this.adg.sendMessage(new ADGMessage("FinishMediationType", "OriginInterstitial"));
  }
  
  @Override
  public void onFailedToReceiveAd()
  {
    this.adg.d();
  }
  
  @Override
  public void onOpenUrl()
  {
    this.adg.g.onOpenUrl();
  }
  
  @Override
  public void onReachRotateTime()
  {
    ADG.access$6200(this.adg, this.adg.a());
  }
  
  @Override
  public void onReceiveAd()
  {
    // H may be null, so it is checked first. Origin interstitials send their own message type
    // before onReceiveAd is passed on.
    if ((this.adg.H != null) && (this.adg.H.isOriginInterstitial())) {
      this.adg.sendMessage(new ADGMessage("ReceiveMediationType", "OriginInterstitial"));
    } else {
      this.adg.sendMessage(new ADGMessage("AdViewType", "ADG"));
    }
    this.adg.g.onReceiveAd();
    if ((this.adg.H != null) && (!this.adg.I) && (this.adg.H.isLateImp())) {
      this.adg.d(this.adg.b());
    }
  }
  
  /**
   * This object variant never checks for origin interstitials and always sends the ADG view type.
   */
  @Override
  public void onReceiveAd(Object ad)
  {
    this.adg.sendMessage(new ADGMessage("AdViewType", "ADG"));
    this.adg.g.onReceiveAd(ad);
    if ((this.adg.H != null) && (!this.adg.I) && (this.adg.H.isLateImp())) {
      this.adg.d(this.adg.b());
    }
  }
}
