/*
 * Starts the Exchanger and DirectTap ad SDKs and shows or hides them, using static calls that take
 * an activity and a scene name. add starts both SDKs. open shows either the Exchanger finish
 * screen or a DirectTap icon overlay, chosen by the scene name. close dismisses the DirectTap
 * overlay. Each call posts its work to the activity's UI thread. The DirectTap icon size is one
 * shared static field, and add and open each recompute it from the screen density before using it.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.directtap.DirectTap;
import com.metaps.Exchanger;

public class MetapsPlugin
{
   
    //Exchangerアプリケーションコード(メタップスの開発者サイトで確認可能)
    private static final String EXCHANGER_APPLICATION_CODE = "YOUR_EXCHANGER_APPLICATION_CODE";
    //Exchangerテストモード
    private static final boolean EXCHANGER_TEST_MODE = false;
    //Exchangerの初期表示固定向き
    private static final int EXCHANGER_ORIENTATION = 3;
    
    //DirectTapアプリケーションコード(メタップスの開発者サイトで確認可能)
    private static final String DIRECTTOP_APPLICATION_CODE = "YOUR_DIRECTTAP_APPLICATION_CODE";
    //DirectTapの初期表示拡大率
    private static int DIRECTTOP_ICON_SIZE = 60;
    //DirectTapテストモード
    private static final boolean DIRECTTOP_TEST_MODE = false;

    /**
     * open and close compare the scene name against these two strings with equals, so any other
     * name makes them do nothing, while a null name throws inside the UI-thread runnable rather
     * than in the caller.
     */
    private static final String STR_EXCHANGER = "exchanger";
    private static final String STR_DIRECTTAP = "directtap";


    /****************************************************************************
     * MetapsPlugin add
     ***************************************************************************/
    public static void add(final Activity activity, final String sceneName)
    {
       // runOnUiThread runs the body at once on the UI thread, but from any other thread it only
       // queues it, so add can return before either SDK has started.
       activity.runOnUiThread(new Runnable()
       {
         public void run()
         {
           // for Exchanger
           Exchanger.start(activity, EXCHANGER_APPLICATION_CODE, EXCHANGER_ORIENTATION, EXCHANGER_TEST_MODE);

           // for DirectTap
           // 画面の密度(dpi)の値を取得
           DisplayMetrics metrics = new DisplayMetrics();
           // getMetrics fills the struct from the default display; densityDpi is the density
           // bucket, for example 160 for mdpi, 240 for hdpi and 320 for xhdpi.
           activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
           int displaydpi = metrics.densityDpi;
           
           // 密度に応じて拡大率を設定
           if (displaydpi <= 160) {
             DIRECTTOP_ICON_SIZE = 60;
           }
           else if (160 < displaydpi && displaydpi <= 240) {
           DIRECTTOP_ICON_SIZE = 60;
           }
           else if (240 < displaydpi && displaydpi <= 320) {
              DIRECTTOP_ICON_SIZE = 70;
           }
           else if (320 < displaydpi && displaydpi <= 480) {
             DIRECTTOP_ICON_SIZE = 70;
           }
           else if (480 < displaydpi) {
       DIRECTTOP_ICON_SIZE = 70;
           }
           else{
             DIRECTTOP_ICON_SIZE = 60;
           }
           
           // The log tag is the field's name and the message is the chosen size; that same value
           // then goes to the DirectTap starter together with the test-mode flag and icon position
           // 83.
           Log.d("DIRECTTOP_ICON_SIZE = ", String.valueOf(DIRECTTOP_ICON_SIZE));
           
           //アイコンのサイズを設定
           (new DirectTap.Starter(activity, DIRECTTOP_APPLICATION_CODE))
            .setIconSize(DIRECTTOP_ICON_SIZE)
            //テストモードの指定
            .setTestMode(DIRECTTOP_TEST_MODE)
            //アイコンのポジションを指定
            .setIconPosition(83)
            .start();
           
         }
       });
    }

    /****************************************************************************
     * MetapsPlugin show
     ***************************************************************************/
    public static void open(final Activity activity, final String sceneName)
{
  Log.d("MetapsPlugin open", " ");
       activity.runOnUiThread(new Runnable()
       {
         public void run()
         {
               // The two scene names lead to different SDKs: Exchanger opens its finish screen,
               // and DirectTap shows an overlay of five icons.
               if (sceneName.equals(STR_EXCHANGER)) {
                //エクスチェンジャーを表示
                Exchanger.showFinishScreen(activity, null, false);
               } else
               if (sceneName.equals(STR_DIRECTTAP)) {

                 // 画面の密度(dpi)の値を取得
                 DisplayMetrics metrics = new DisplayMetrics();
                 // Same density-to-size mapping as in add, recomputed here so that the overlay
                 // size follows the current display without relying on what add stored.
                 activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                 int displaydpi = metrics.densityDpi;
                 
                 // 密度に応じて拡大率を設定
                 if (displaydpi <= 160) {
                   DIRECTTOP_ICON_SIZE = 60;
                 }
                 else if (160 < displaydpi && displaydpi <= 240) {
                 DIRECTTOP_ICON_SIZE = 60;
                 }
                 else if (240 < displaydpi && displaydpi <= 320) {
                    DIRECTTOP_ICON_SIZE = 70;
                 }
                 else if (320 < displaydpi && displaydpi <= 480) {
                   DIRECTTOP_ICON_SIZE = 70;
                 }
                 else if (480 < displaydpi) {
             DIRECTTOP_ICON_SIZE = 70;
                 }
                 else{
                   DIRECTTOP_ICON_SIZE = 60;
                 }
                
                 
                 // Builds an Icon overlay, separate from the Starter used in add, and sizes it
                 // from the shared field that was just written.
                 new DirectTap.Icon(activity)
                   .setIconSize(DIRECTTOP_ICON_SIZE)
                   //アイコンのポジションを指定
                   .setIconPosition(83)
                   //アイコンの表示個数を指定
                   .setIconNumber(5)
                   //アイコンの表示向きを指定
                   .setIconOrientation(0)
                   //アイコンを表示
                  .showOverlay();
               }
             }
         });
  }

    /****************************************************************************
     * MetapsPlugin hide
     ***************************************************************************/
    public static void close(final Activity activity, final String sceneName)
    {
       activity.runOnUiThread(new Runnable()
       {
         public void run()
         {
           // A matching exchanger name leaves the screen as it is; only the DirectTap name has an
           // effect.
           if (sceneName.equals(STR_EXCHANGER)) {
             
           }else
             if (sceneName.equals(STR_DIRECTTAP)) {
               // dismissOverlay is called statically, so it needs no reference to the Icon that
               // open built.
               DirectTap.Icon.dismissOverlay();
             }
         }
       });
    }
}
