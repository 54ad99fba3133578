package com.socdm.d.adgeneration;

/**
 * Wraps access$7800 on the outer ADG in a Runnable so it can be scheduled.
 */
class ADG$ADGWebViewClient$1
  implements Runnable
{
  private ADG.ADGWebViewClient webViewClient;

  ADG$ADGWebViewClient$1(ADG.ADGWebViewClient webViewClient)
  {
    this.webViewClient = webViewClient;
  }
  
  @Override
  public void run()
  {
    ADG.access$7800(this.webViewClient.this$0);
  }
}
