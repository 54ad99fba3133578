package com.socdm.d.adgeneration;

class ADG$5
  extends ADGCheckListener
{
  ADG$5(ADG owner, ADG adg)
  {
    super(adg);
  }
  
  /**
   * A positive rotation time takes the access$7800 path. A null response or a rotation time of
   * zero or less falls back to access$6200 with a().
   */
  @Override
  public void isAd(ADG adg)
  {
    if ((adg.p != null) && (adg.p.getRotationTime() > 0)) {
      ADG.access$7800(adg);
    } else {
      ADG.access$6200(adg, adg.a());
    }
  }
  
  @Override
  public void noAd(ADG adg)
  {
    if (adg.D) {
      ADG.access$6200(adg, adg.a());
    }
  }
}
