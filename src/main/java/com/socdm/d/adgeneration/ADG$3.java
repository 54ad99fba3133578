package com.socdm.d.adgeneration;

import android.webkit.WebView;

import com.socdm.d.adgeneration.utils.AdIDUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

/**
 * Runs when the AdTruth step finishes. Without Google Play services and with no middleware set, it
 * only logs a warning and returns, so mediation is not finished and the web view is never touched.
 */
class ADG$3
  implements ADGAdTruthManager.ProcessListener
{
  private ADG adg;
  private WebView webView;

  ADG$3(ADG adg, WebView webView)
  {
    this.adg = adg;
    this.webView = webView;
  }
  
  @Override
  public void finishProcess()
  {
    if ((!AdIDUtils.getGooglePSSet()) && (this.adg.e == ADGConsts.ADGMiddleware.NONE))
    {
      LogUtils.w("Please get the Google Play services SDK to show ads");
      return;
    }
    this.adg.finishMediation();
    ADG.access$6900(this.adg);
    ADG.access$5800(this.adg, this.webView);
  }
}
