package com.socdm.d.adgeneration;

/**
 * Enums shared by the ad views and their listeners.
 */
public class ADGConsts
{
  /** Why an ad view reports onFailedToReceiveAd. */
  public enum ADGErrorCode
  {
    /** Too many fillers in a row; the view asks no more. */
    EXCEED_LIMIT,
    NEED_CONNECTION,
    COMMUNICATION_ERROR,
    NO_AD,
    /** The page loaded but showed no ad after every check. */
    RECEIVED_FILLER
  }

  /** The engine the SDK runs inside, if any. */
  public enum ADGMiddleware
  {
    NONE
  }
}
