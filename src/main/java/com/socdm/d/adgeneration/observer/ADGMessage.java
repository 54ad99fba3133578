package com.socdm.d.adgeneration.observer;

/** A note an ad view sends about itself (ADG.sendMessage). */
public class ADGMessage
{
  /**
   * Both fields are fixed at construction. key names the event, such as FinishMediationType.
   */
  public final String key;
  public final String value;

  public ADGMessage(String key, String value)
  {
    this.key = key;
    this.value = value;
  }
}
