package com.socdm.d.adgeneration.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
  /** null for text that is not a JSON object. */
  public static JSONObject fromJson(String text)
  {
    try
    {
      // Top-level arrays or numbers also fail here and give null.
      return new JSONObject(text);
    }
    catch (JSONException e)
    {
      LogUtils.w("Invalid JSON: " + e.getMessage());
      return null;
    }
  }
}
