package com.socdm.d.adgeneration;

import android.webkit.WebView;

class ADG$NoAdTimerTask$1
  implements Runnable
{
  private ADG.NoAdTimerTask task;
  private ADG adg;
  private WebView webView;

  ADG$NoAdTimerTask$1(ADG.NoAdTimerTask task, ADG adg, WebView webView)
  {
    this.task = task;
    this.adg = adg;
    this.webView = webView;
  }
  
  @Override
  public void run()
  {
    try
    {
      // When s is set, t goes down by one but never below zero, and the check listener is told
      // there is an ad.
      if (this.adg.s)
      {
        this.adg.t = this.adg.t > 0 ? this.adg.t - 1 : 0;
        this.task.c.isAd();
        return;
      }
      // Retries with d + 1 while d < F - 1. For example, with F = 3, d = 1 retries as 2, and d = 2
      // falls through: t rises and RECEIVED_FILLER is reported.
      if (this.task.d < this.adg.F - 1)
      {
        this.adg.a(this.webView, this.task.c, this.task.d + 1, this.adg.G);
        return;
      }
      this.adg.t++;
      this.adg.c();
      this.task.c.noAd();
      this.adg.g.onFailedToReceiveAd(ADGConsts.ADGErrorCode.RECEIVED_FILLER);
      return;
    }
    // the ad view may already have been released
    catch (NullPointerException e) {}
  }
}
