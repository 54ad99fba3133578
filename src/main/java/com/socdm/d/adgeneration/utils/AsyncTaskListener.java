package com.socdm.d.adgeneration.utils;

/** The result of a background task, delivered on the main thread. */
public interface AsyncTaskListener
{
  /**
   * result is untyped; the receiver casts it to what its task produces.
   */
  void onSuccess(Object result);

  void onError(Exception exception);
}
