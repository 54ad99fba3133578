/*
 * Keeps the advertising id in a static field that stays empty until readAdID succeeds; getAdID
 * returns whatever was read last. readAdID first checks by class name that the Play services
 * client is present, so apps without it skip the lookup.
 */
package com.socdm.d.adgeneration.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIDUtils
{
  private static String adID = "";

  /** Whether the app ships Google Play services' advertising-id client. */
  public static boolean getGooglePSSet()
  {
    try
    {
      Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  /** Blocks: call it off the main thread. */
  public static void readAdID(Context context)
  {
    if (!getGooglePSSet()) {
      return;
    }
    try
    {
      AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      adID = info.getId();
    }
    catch (Exception e)
    {
      // On failure the previously read id stays in place.
      LogUtils.w("Advertising id not read: " + e);
    }
  }

  public static String getAdID()
  {
    return adID;
  }
}
