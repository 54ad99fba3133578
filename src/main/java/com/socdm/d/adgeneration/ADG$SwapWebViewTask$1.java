package com.socdm.d.adgeneration;

import android.webkit.WebView;

class ADG$SwapWebViewTask$1
  implements Runnable
{
  private ADG adg;

  ADG$SwapWebViewTask$1(ADG.SwapWebViewTask task, ADG adg)
  {
    this.adg = adg;
  }
  
  @Override
  public void run()
  {
    // E picks which web view is checked. When E is false, access$7800 runs right away without
    // waiting for the check result.
    WebView webView = this.adg.E ? this.adg.b() : this.adg.a();
    this.adg.a(webView, new ADG$SwapWebViewTask$1$1(this, this.adg));
    if (!this.adg.E) {
      ADG.access$7800(this.adg);
    }
  }
}
