/*
 * Eager singleton entry point that runs one conversion attempt on a new thread and waits briefly
 * for it.
 */
package jp.co.belvevo.android.zucksmeasure.sdk;

import android.content.Context;

public class BelvevoMeasureWebExecute {

    private static BelvevoMeasureWebExecute instance = new BelvevoMeasureWebExecute();

    /**
     * コンストラクタ
     */
    private BelvevoMeasureWebExecute()
    {
    }

    /**
     * インスタンスを返す。
     *
     * @return インスタンス
     */
    public static BelvevoMeasureWebExecute getInstance()
    {
        return instance;
    }


    public void setConversion(Context context, String programCode, String secretKey)
    {
        AsyncOpenBrowser job = new AsyncOpenBrowser(context, programCode, secretKey);

        Thread asyncOpenBrowserThread = new Thread(job);

        asyncOpenBrowserThread.start();

        try
        {
            // Waits at most 1000 ms; the job keeps running after this returns if the network call
            // takes longer.
            asyncOpenBrowserThread.join(1000);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }

}
