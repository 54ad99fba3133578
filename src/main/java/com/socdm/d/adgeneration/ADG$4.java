package com.socdm.d.adgeneration;

import android.webkit.WebView;

import com.socdm.d.adgeneration.mediation.ADGNativeInterface;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.BitUtils;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONObject;

/**
 * Handles the ad request result for one web view. Errors and empty responses are reported as
 * failures instead of being thrown.
 */
class ADG$4
  implements AsyncTaskListener
{
  private ADG adg;
  private WebView webView;

  ADG$4(ADG adg, WebView webView)
  {
    this.adg = adg;
    this.webView = webView;
  }
  
  @Override
  public void onError(Exception exception)
  {
    exception.printStackTrace();
    this.adg.g.onFailedToReceiveAd(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
  }
  
  @Override
  public void onSuccess(Object result)
  {
    onSuccess((String)result);
  }
  
  public void onSuccess(String response)
  {
    try
    {
      JSONObject json = JsonUtils.fromJson(response);
      this.adg.p = new ADGResponse(json);
      // An invalid response or a no-ad response ends here with NO_AD, before any mediation bit is
      // checked.
      if ((this.adg.p.isInvalidResponse()) || (this.adg.p.isNoAd()))
      {
        this.adg.g.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
        return;
      }
      // When bit 1 of the mediation type is off, the ad markup plus its beacon load straight into
      // this web view. The ad server URL is the base, so relative links resolve against it.
      if (!BitUtils.isBitON(this.adg.p.getMediationType(), 1))
      {
        String html = this.adg.p.getAd() + this.adg.p.getBeacon();
        this.webView.loadDataWithBaseURL(ADG.baseURL, html, "text/html", "UTF-8", ADG.baseURL);
        return;
      }
      if (ADGNativeInterface.isValidClassName(this.adg.p.getMediationClassName()))
      {
        ADG.access$3700(this.adg, this.adg.p.getMediationClassName(), this.adg.p.getMediationAdId(), this.adg.p.getMediationParam(), this.adg.p.getMediationMovie(), this.webView);
        return;
      }
      // The mediation class name is not valid, so the ad is stopped. COMMUNICATION_ERROR is
      // reported only when isNormalCondition holds.
      this.adg.c();
      this.adg.stop();
      if (ADGNativeInterface.isNormalCondition())
      {
        this.adg.g.onFailedToReceiveAd(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
        return;
      }
    }
    catch (NullPointerException e)
    {
      // A null field here means the ad view was released while the request ran, so the response is
      // dropped with only a warning.
      LogUtils.w("adView has already been released.");
      return;
    }
  }
}
