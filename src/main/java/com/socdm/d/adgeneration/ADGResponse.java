package com.socdm.d.adgeneration;

import com.socdm.d.adgeneration.utils.BitUtils;

import org.json.JSONObject;

/**
 * One answer of the ad server: {"ad": markup, "beacon": markup, "rotation_time": seconds,
 * "mediation_type": bits, "mediation_class", "mediation_ad_id", "mediation_param",
 * "mediation_movie"}. Bit 1 of the mediation type means a mediated network serves the ad. An empty
 * ad without mediation is "no ad".
 */
class ADGResponse
{
  private final JSONObject json;

  ADGResponse(JSONObject json)
  {
    this.json = json;
  }

  boolean isInvalidResponse()
  {
    // A null object means the text was not a JSON object. Check this first, since every getter
    // below dereferences json.
    return json == null;
  }

  boolean isNoAd()
  {
    // Example: an empty ad with mediation_type 3 is not "no ad", because bit 1 is set. With type 2
    // it is.
    return getAd().isEmpty() && !BitUtils.isBitON(getMediationType(), 1);
  }

  /**
   * Missing keys give 0 or "" rather than throwing.
   */
  int getMediationType()
  {
    return json.optInt("mediation_type");
  }

  String getAd()
  {
    return json.optString("ad");
  }

  String getBeacon()
  {
    return json.optString("beacon");
  }

  int getRotationTime()
  {
    return json.optInt("rotation_time");
  }

  String getMediationClassName()
  {
    return json.optString("mediation_class");
  }

  String getMediationAdId()
  {
    return json.optString("mediation_ad_id");
  }

  String getMediationParam()
  {
    return json.optString("mediation_param");
  }

  String getMediationMovie()
  {
    return json.optString("mediation_movie");
  }
}
