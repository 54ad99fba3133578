package com.socdm.d.adgeneration;

import android.webkit.WebView;

/**
 * Captures the web view at construction and passes that same instance to access$6200 when run.
 */
class ADG$WebViewRotationTask$1
  implements Runnable
{
  private ADG adg;
  private WebView webView;

  ADG$WebViewRotationTask$1(ADG.WebViewRotationTask task, ADG adg, WebView webView)
  {
    this.adg = adg;
    this.webView = webView;
  }
  
  @Override
  public void run()
  {
    ADG.access$6200(this.adg, this.webView);
  }
}
