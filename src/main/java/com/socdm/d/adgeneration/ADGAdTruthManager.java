package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.socdm.d.adgeneration.utils.AdIDUtils;

/** The step before every ad request: reads the advertising id off the main thread. */
class ADGAdTruthManager
{
  interface ProcessListener
  {
    void finishProcess();
  }

  /** Calls listener.finishProcess() on the main thread once the id is read. */
  void process(final Context context, final ProcessListener listener)
  {
    // Bound to the main looper, so finishProcess runs on the main thread whichever thread calls
    // process.
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Blocking read. Exceptions are logged inside, so the listener below is still called when
        // the read fails.
        AdIDUtils.readAdID(context);
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            listener.finishProcess();
          }
        });
      }
    }).start();
  }
}
