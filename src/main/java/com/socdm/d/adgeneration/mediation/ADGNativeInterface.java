package com.socdm.d.adgeneration.mediation;

import android.view.ViewGroup;

import com.socdm.d.adgeneration.utils.LogUtils;

/**
 * Runs a mediated network's adapter, named by class in the ad server's answer, inside the ad view.
 */
public class ADGNativeInterface
{
  /** Implemented by a network's adapter (public no-argument constructor). */
  public interface Adapter
  {
    /** Shows the network's ad in layout and reports through listener. */
    void loadProcess(ViewGroup layout, String adId, Object param, Object movie, ADGNativeInterfaceListener listener);

    void finishProcess();

    boolean isOriginInterstitial();

    /** The impression counts only once the ad arrived. */
    boolean isLateImp();
  }

  /**
   * Cleared when an adapter class is present but cannot be linked (its network's SDK is missing).
   */
  private static boolean normalCondition = true;

  private Adapter adapter;

  public ADGNativeInterface(String className)
  {
    try
    {
      // Needs a public no-argument constructor. On any failure adapter stays null, and loadProcess
      // then reports failure.
      adapter = (Adapter) Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      LogUtils.w("Mediation adapter " + className + " not made: " + e);
    }
    catch (LinkageError e)
    {
      // LinkageError is an Error, not an Exception, so it needs its own catch. It comes when the
      // adapter links against a class that is absent.
      LogUtils.w("Mediation adapter " + className + " not made: " + e);
    }
  }

  public static boolean isValidClassName(String className)
  {
    try
    {
      // Class.forName loads and initializes the class only to test its type. No instance is made.
      return Adapter.class.isAssignableFrom(Class.forName(className));
    }
    catch (Exception e)
    {
      return false;
    }
    catch (LinkageError e)
    {
      // Sticky for the process: nothing here sets it back to true.
      normalCondition = false;
      return false;
    }
  }

  public static boolean isNormalCondition()
  {
    return normalCondition;
  }

  public void loadProcess(ViewGroup layout, String adId, Object param, Object movie, ADGNativeInterfaceListener listener)
  {
    // Fails through the listener rather than throwing.
    if (adapter == null)
    {
      listener.onFailedToReceiveAd();
      return;
    }
    adapter.loadProcess(layout, adId, param, movie, listener);
  }

  public void finishProcess()
  {
    if (adapter != null) {
      adapter.finishProcess();
    }
  }

  public boolean isOriginInterstitial()
  {
    // false when there is no adapter.
    return adapter != null && adapter.isOriginInterstitial();
  }

  public boolean isLateImp()
  {
    return adapter != null && adapter.isLateImp();
  }
}
